/*
 * Stand-in for the Cast SDK's CastOptions (Google's Cast SDK is served by no registry). The in-process device
 * reads only the receiver application id (its route supports that receiver app); the other arguments are what
 * CastOptionsProvider passes and are not kept. `u` is the default media options; `s` and `t` are the defaults
 * for the last two arguments, which carry nothing here.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

public class CastOptions {
    public static final CastMediaOptions u = new CastMediaOptions();
    public static final Object s = null;
    public static final Object t = null;

    public final String receiverApplicationId;

    public CastOptions(String receiverApplicationId, List<String> supportedNamespaces, boolean arg3,
            LaunchOptions launchOptions, boolean arg5, CastMediaOptions mediaOptions, boolean arg7, float volumeDelta,
            boolean arg9, boolean arg10, boolean arg11, List<String> expandedControllerActions, boolean arg13,
            boolean arg14, Object arg15, Object arg16) {
        this.receiverApplicationId = receiverApplicationId;
    }
}
