/*
 * Pairs a VLCPlayer operation with a CountDownLatch, and the opcode picks the operation.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import java.util.concurrent.CountDownLatch;

public final class VLCPlayerLatchAction implements Runnable {
    public final int opcode;
    public final VLCPlayer player;
    public final CountDownLatch latch;

    public VLCPlayerLatchAction(VLCPlayer player, CountDownLatch latch, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.latch = latch;
    }

    @Override
    public final void run() {
        // Both branches pass the same latch through unchanged. Counting it down is left to the
        // called method.
        switch (this.opcode) {
            case 0 -> VLCPlayer.invokeDetachVoutWithLatch(this.player, this.latch);
            default -> VLCPlayer.invokeStop(this.player, this.latch);
        }
    }
}
