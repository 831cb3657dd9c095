/*
 * Supplies the Cast framework with its session options when it asks this provider. The options use
 * a fixed receiver application id, empty namespace and expanded-controller-action lists, default
 * launch options, and the media options read from a static field of CastOptions.
 * getAdditionalSessionProviders returns null, so no extra session providers are offered.
 */
package com.caltator;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public List<com.google.android.gms.internal.cast.e_2> getAdditionalSessionProviders(Context context) {
        return null;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        String receiverApplicationId = "CC1AD845";

        List<String> supportedNamespaces = new ArrayList<>();
        LaunchOptions launchOptions = new LaunchOptions();
        List<String> expandedControllerActions = new ArrayList<>();

        // If that static field is null, the method throws instead of building options.
        CastMediaOptions mediaOptions = CastOptions.u;
        if (mediaOptions == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }

        // Arguments are positional in the CastOptions constructor's order. Several booleans sit
        // next to each other, so swapping two still compiles, and any change must be checked
        // against the constructor.
        return new CastOptions(
            receiverApplicationId,
            supportedNamespaces,
            false,
            launchOptions,
            true,
            mediaOptions,
            true,
            0.05F,
            false,
            false,
            false,
            expandedControllerActions,
            true,
            false,
            CastOptions.s,
            CastOptions.t
        );
    }
}
