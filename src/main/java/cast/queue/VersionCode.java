/*
 * Serializes a three-part integer version into a Parcel as one object with three numbered fields:
 * major as field 2, minor as field 3 and patch as field 4. Each field is written as a 4-byte
 * header followed by the raw int, in that fixed order.
 */
package cast.queue;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableBase;
import writer.ParcelWriter;

public final class VersionCode extends ParcelableBase {
    public static final Parcelable.Creator<VersionCode> CREATOR = new androidx.activity.result.a_2(19);
    public final int major;
    public final int minor;
    public final int patch;

    public VersionCode(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.major);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.minor);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.patch);
        ParcelWriter.endObject(parcel, start);
    }
}
