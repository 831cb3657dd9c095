/*
 * Captures a Media3Player, a flag and an opcode. When run executes, it forwards the flag either as
 * the playing state or as the buffering state.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs a Media3Player callback that takes a boolean.
 */
public final class Media3BoolAction implements Runnable {
    public final int opcode;
    public final Media3Player player;
    public final boolean enabled;

    public Media3BoolAction(Media3Player player, boolean enabled, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch(this.opcode) {
            case 0:
                Media3Player.dispatchIsPlayingChanged(this.player, this.enabled);
                // Without this break, opcode 0 would fall through and also dispatch buffering with
                // the same flag.
                break;
            default:
                Media3Player.dispatchBuffering(this.player, this.enabled);
        }

    }
}
