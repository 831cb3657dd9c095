/*
 * Stand-in for Google Play services' safe-parcel writer, as the SDK copy in cast/queue names it (served by no
 * registry). Each field is an int header, its id in the low 16 bits and its size in bytes in the high 16 bits,
 * followed by its value; a size of 0xffff means the size follows as an int (objects and strings, whose size
 * endObject writes once they are complete).
 */
package writer;

import android.os.Parcel;

public final class ParcelWriter {
    private ParcelWriter() {
    }

    /** A field of a size below 0xffff (the code writes 4-byte ints). */
    public static void writeHeader(Parcel parcel, int id, int size) {
        // Unlike SafeParcelWriter, sizes of 0xffff and up get no following int here.
        parcel.writeInt((size << 16) | id);
    }

    /** Starts an object of the given id; returns where its content starts, for endObject. */
    public static int beginObject(Parcel parcel, int id) {
        parcel.writeInt(0xffff0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void endObject(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** Writes nothing for null, as an absent field. */
    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = beginObject(parcel, id);
        parcel.writeString(value);
        endObject(parcel, start);
    }
}
