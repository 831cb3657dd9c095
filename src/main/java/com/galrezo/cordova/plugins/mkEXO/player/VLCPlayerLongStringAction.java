package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs a VLCPlayer operation that takes a play generation and a string.
 */
public final class VLCPlayerLongStringAction implements Runnable {
    public final int opcode;
    public final VLCPlayer player;
    public final String text;
    public final long generation;

    /**
     * This constructor always uses opcode 0, error diagnosis.
     */
    public VLCPlayerLongStringAction(long generation, VLCPlayer player, String text) {
        this.opcode = 0;
        this.player = player;
        this.text = text;
        this.generation = generation;
    }

    public VLCPlayerLongStringAction(VLCPlayer player, long generation, String text, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.generation = generation;
        this.text = text;
    }

    @Override
    public final void run() {
        // Opcode 0 diagnoses, 1 reports an error, and anything else stops and then plays the given
        // URL.
        switch (this.opcode) {
            case 0 -> VLCPlayer.invokeDiagnoseError(this.generation, this.player, this.text);
            case 1 -> VLCPlayer.invokeErrorCallback(this.generation, this.player, this.text);
            default -> VLCPlayer.invokeStopAndPlay(this.generation, this.player, this.text);
        }
    }
}
