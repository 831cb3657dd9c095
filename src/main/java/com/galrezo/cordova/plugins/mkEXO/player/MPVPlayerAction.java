/*
 * Wraps one no-argument MPVPlayer operation as a Runnable. The player and an opcode are fixed at
 * construction, and each call to run passes the player to the static MPVPlayer method that the
 * opcode selects. One instance therefore runs the same operation every time it is run.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class MPVPlayerAction implements Runnable{
    public final int opcode;
    public final MPVPlayer player;

    public MPVPlayerAction(MPVPlayer player, int opcode) {
        this.opcode = opcode;
        this.player = player;
    }

    @Override
    public final void run() {
        // Opcodes 0 through 10 each name one operation. Any other value, negatives included,
        // reaches the default and auto-selects subtitles instead of throwing. Case 10 sits out of
        // numeric order, which is harmless because each label matches only its exact value.
        switch (this.opcode) {
            case 0 -> MPVPlayer.runDisableSubtitles(this.player);
            case 1 -> MPVPlayer.runPlay(this.player);
            case 10 -> MPVPlayer.runDispatchTracksChanged(this.player);
            case 2 -> MPVPlayer.runSafeDetachSurface(this.player);
            case 3 -> MPVPlayer.runPause(this.player);
            case 4 -> MPVPlayer.runEnsurePrepared(this.player);
            case 5 -> MPVPlayer.runDisableAudio(this.player);
            case 6 -> MPVPlayer.runApplyFitMode(this.player);
            case 7 -> MPVPlayer.runStop(this.player);
            case 8 -> MPVPlayer.runAutoSelectAudio(this.player);
            case 9 -> MPVPlayer.runMaybeFireEnded(this.player);
            default -> MPVPlayer.runAutoSelectSubtitles(this.player);
        }
    }
}
