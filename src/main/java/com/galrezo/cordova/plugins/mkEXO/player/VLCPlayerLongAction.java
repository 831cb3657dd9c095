package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs a VLCPlayer operation that takes a long: a play generation, a position or a length.
 */
public final class VLCPlayerLongAction implements Runnable {
    public final int opcode;
    public final VLCPlayer player;
    public final long value;

    public VLCPlayerLongAction(VLCPlayer player, long value, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.value = value;
    }

    @Override
    public final void run() {
        // Opcode 0 reports an unplayable error, 1 seeks, and anything else reports the duration.
        switch (this.opcode) {
            case 0 -> VLCPlayer.invokeUnplayableError(this.player, this.value);
            case 1 -> VLCPlayer.invokeSeekTo(this.player, this.value);
            default -> VLCPlayer.invokeDurationChanged(this.player, this.value);
        }
    }
}
