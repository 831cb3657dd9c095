/*
 * Carries a Media3Player and an opcode, and run picks one of two static dispatchers. A reposted
 * instance repeats the same dispatch.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs a Media3Player callback that takes no arguments.
 */
public final class Media3ActionTask implements Runnable {
    public final int opcode;
    public final Media3Player player;

    public Media3ActionTask(Media3Player player, int opcode) {
        this.opcode = opcode;
        this.player = player;
    }

    @Override
    public final void run() {
        // Opcode 0 dispatches a tracks change. Every other value, negatives included, dispatches
        // the end of playback.
        switch (this.opcode) {
            case 0 -> Media3Player.dispatchTracksChanged(this.player);
            default -> Media3Player.dispatchPlaybackEnded(this.player);
        }
    }
}
