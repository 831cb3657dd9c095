/*
 * Stand-in for the Cast SDK's OptionsProvider (Google's Cast SDK is served by no registry): the class the
 * manifest names, from which CastContext takes its CastOptions.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<com.google.android.gms.internal.cast.e_2> getAdditionalSessionProviders(Context context);
}
