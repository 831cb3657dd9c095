package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs a Media3Player$2 callback that takes a boolean.
 */
public final class Media3BoolAction implements Runnable {
    public final int opcode;
    public final Media3Player$2 player;
    public final boolean enabled;

    public Media3BoolAction(Media3Player$2 player, boolean enabled, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // Opcode 0 reports playing state. Any other value reports buffering.
        switch(this.opcode) {
            case 0:
                Media3Player$2.dispatchIsPlayingChanged(this.player, this.enabled);
                break;
            default:
                Media3Player$2.dispatchBuffering(this.player, this.enabled);
        }

    }
}
