package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs a VLCPlayer operation that takes a position and a string.
 */
public final class VLCPlayerLongStringAction implements Runnable {
    public final int opcode;
    public final VLCPlayer player;
    public final String path;
    public final long position;

    /**
     * This constructor always uses opcode 0, error diagnosis.
     */
    public VLCPlayerLongStringAction(long position, VLCPlayer player, String path) {
        this.opcode = 0;
        this.player = player;
        this.path = path;
        this.position = position;
    }

    public VLCPlayerLongStringAction(VLCPlayer player, long position, String path, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.position = position;
        this.path = path;
    }

    @Override
    public final void run() {
        // Opcode 0 diagnoses, 1 reports an error, and anything else stops and then plays the given
        // path.
        switch (this.opcode) {
            case 0 -> VLCPlayer.invokeDiagnoseError(this.position, this.player, this.path);
            case 1 -> VLCPlayer.invokeErrorCallback(this.position, this.player, this.path);
            default -> VLCPlayer.invokeStopAndPlay(this.position, this.player, this.path);
        }
    }
}
