/*
 * Stand-in for the Parcelable.Creator (obfuscated a_2, an R8 class merge of the Cast SDK's creators; Google's
 * Cast SDK is served by no registry) that the SDK copies cast.queue.VersionCode (kind 19) and
 * cast.queue.ErrorStatus (kind 20) use. It reads back what their writeToParcel wrote with writer.ParcelWriter;
 * fields it does not know are skipped.
 */
package androidx.activity.result;

import android.os.Parcel;
import android.os.Parcelable;

import cast.queue.ErrorStatus;
import cast.queue.VersionCode;

public final class a_2<T> implements Parcelable.Creator<T> {
    private final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T createFromParcel(Parcel parcel) {
        int end = objectEnd(parcel);
        String tag = null;
        String detail = null;
        int[] ints = new int[5];
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int id = header & 0xffff;
            int size = header >>> 16;
            if (size == 0xffff) {
                size = parcel.readInt();
            }
            int next = parcel.dataPosition() + size;
            if (kind == 20 && (id == 2 || id == 4)) {
                if (id == 2) tag = parcel.readString(); else detail = parcel.readString();
            } else if (id >= 2 && id <= 4) {
                ints[id] = parcel.readInt();
            }
            parcel.setDataPosition(next);
        }
        parcel.setDataPosition(end);
        return (T) (kind == 20 ? new ErrorStatus(tag, ints[3], detail) : new VersionCode(ints[2], ints[3], ints[4]));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
        return (T[]) (kind == 20 ? new ErrorStatus[size] : new VersionCode[size]);
    }

    /** Reads the object header; returns where the object ends. */
    private static int objectEnd(Parcel parcel) {
        int header = parcel.readInt();
        int size = header >>> 16 == 0xffff ? parcel.readInt() : header >>> 16;
        return parcel.dataPosition() + size;
    }
}
