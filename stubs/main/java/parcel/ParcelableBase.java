/*
 * Stand-in for Google Play services' safe-parcelable base class, as the SDK copy in cast/queue names it (served
 * by no registry): a Parcelable whose subclasses write themselves with writer.ParcelWriter.
 */
package parcel;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
