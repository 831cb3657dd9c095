package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Holds an MPVPlayer for the z4.b_2 interface.
 */
public final class MPVPlayerHolder implements z4.b_2 {
    public final MPVPlayer player;

    public MPVPlayerHolder(MPVPlayer player) {
        this.player = player;
    }
}
