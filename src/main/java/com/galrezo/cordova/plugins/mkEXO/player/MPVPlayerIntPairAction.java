/*
 * Wraps an MPVPlayer call that takes two ints as a Runnable. The opcode picks between refreshing
 * the surface size and updating the video size.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class MPVPlayerIntPairAction implements Runnable {
    public final int opcode;
    public final MPVPlayer player;
    public final int firstValue;
    public final int secondValue;

    public MPVPlayerIntPairAction(MPVPlayer player, int firstValue, int secondValue, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        // Both branches pass firstValue and then secondValue, in constructor order. Swapping the
        // two int arguments when building the task swaps them for the callee. Opcode 0 refreshes
        // the surface; any other value updates the video size.
        switch (this.opcode) {
            case 0 -> MPVPlayer.runRefreshSurfaceSize(this.player, this.firstValue, this.secondValue);
            default -> MPVPlayer.runUpdateVideoSize(this.player, this.firstValue, this.secondValue);
        }
    }
}
