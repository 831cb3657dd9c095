package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs a Media3Player$2 callback that takes no arguments.
 */
public final class Media3ActionTask implements Runnable {
    public final int opcode;
    public final Media3Player$2 player;

    public Media3ActionTask(Media3Player$2 player, int opcode) {
        this.opcode = opcode;
        this.player = player;
    }

    @Override
    public final void run() {
        // Opcode 0 reports changed tracks. Any other value reports that playback ended.
        switch (this.opcode) {
            case 0 -> Media3Player$2.dispatchTracksChanged(this.player);
            default -> Media3Player$2.dispatchPlaybackEnded(this.player);
        }
    }
}
