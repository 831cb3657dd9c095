/*
 * Packages an MPVPlayer call that takes a boolean as a Runnable. The flag and the opcode are
 * captured at construction and used when run executes.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class MPVPlayerBoolAction implements Runnable {
    public final int opcode;
    public final MPVPlayer player;
    public final boolean enabled;

    public MPVPlayerBoolAction(MPVPlayer player, boolean enabled, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // Opcode 0 passes the flag as the playing state. Every other opcode passes the same flag
        // to the buffering setter.
        switch (this.opcode) {
            case 0 -> MPVPlayer.runDispatchPlaying(this.player, this.enabled);
            default -> MPVPlayer.runSetBuffering(this.player, this.enabled);
        }
    }
}
