/*
 * Serializes an error record holding a string tag, an integer code and a string detail into a
 * Parcel. writeToParcel wraps three numbered fields in one object: the tag as field 2, the code as
 * field 3 (a 4-byte header followed by the raw int), and the detail as field 4.
 */
package cast.queue;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableBase;
import writer.ParcelWriter;

public final class ErrorStatus extends ParcelableBase {
    public static final Parcelable.Creator<ErrorStatus> CREATOR = new androidx.activity.result.a_2(20);
    public final String tag;
    public final int code;
    public final String detail;

    public ErrorStatus(String tag, int code, String detail) {
        this.tag = tag;
        this.code = code;
        this.detail = detail;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeString(parcel, 2, this.tag);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.code);
        ParcelWriter.writeString(parcel, 4, this.detail);
        ParcelWriter.endObject(parcel, start);
    }
}
