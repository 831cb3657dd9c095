/*
 * Holds a player and an opcode that are fixed at construction. The opcode is read on every run, so
 * a reposted instance always runs the same handler.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of two MPVPlayer event handlers.
 */
public final class MPVPlayerTimerTask implements Runnable {
    public final int opcode;
    public final MPVPlayer player;

    public MPVPlayerTimerTask(MPVPlayer player, int opcode) {
        this.opcode = opcode;
        this.player = player;
    }

    @Override
    public final void run() {
        // Opcode 0 runs the property handler; any other value runs the general event handler.
        switch (this.opcode) {
            case 0 -> MPVPlayer.runEventProperty(this.player);
            default -> MPVPlayer.runEvent(this.player);
        }
    }
}
