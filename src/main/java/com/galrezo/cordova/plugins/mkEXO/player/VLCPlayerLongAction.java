package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs a VLCPlayer operation that takes a long.
 */
public final class VLCPlayerLongAction implements Runnable {
    public final int opcode;
    public final VLCPlayer player;
    public final long position;

    public VLCPlayerLongAction(VLCPlayer player, long position, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.position = position;
    }

    @Override
    public final void run() {
        // Opcode 0 reports an unplayable error, 1 seeks, and anything else reports the duration.
        switch (this.opcode) {
            case 0 -> VLCPlayer.invokeUnplayableError(this.player, this.position);
            case 1 -> VLCPlayer.invokeSeekTo(this.player, this.position);
            default -> VLCPlayer.invokeDurationChanged(this.player, this.position);
        }
    }
}
