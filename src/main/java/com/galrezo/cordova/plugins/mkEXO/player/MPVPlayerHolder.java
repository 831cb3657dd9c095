package com.galrezo.cordova.plugins.mkEXO.player;

import zechs.mpv.MPVLib;

/**
 * Holds an MPVPlayer for the MPVLib.LogObserver interface.
 */
public final class MPVPlayerHolder implements MPVLib.LogObserver {
    public final MPVPlayer player;

    public MPVPlayerHolder(MPVPlayer player) {
        this.player = player;
    }

    /** The player's log observer: reports a stream that failed to open. */
    @Override
    public void logMessage(String prefix, int level, String text) {
        MPVPlayer.runLogMessage(this.player, prefix, level, text);
    }
}
