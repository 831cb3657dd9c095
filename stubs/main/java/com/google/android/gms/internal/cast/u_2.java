/*
 * Stand-in for the Cast SDK's parcel helper (obfuscated u_2; Google's Cast SDK is served by no registry):
 * d writes a listener's binder into a request parcel.
 */
package com.google.android.gms.internal.cast;

import android.os.IBinder;
import android.os.Parcel;

public final class u_2 {
    private u_2() {
    }

    public static void d(Parcel parcel, IBinder binder) {
        parcel.writeStrongBinder(binder);
    }
}
