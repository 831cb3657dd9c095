/*
 * Wraps an MPVPlayer call that takes one long as a Runnable. The opcode decides whether the long
 * is dispatched as a position, used as a seek target or dispatched as a duration.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class MPVPlayerLongAction implements Runnable {
    public final int opcode;
    public final MPVPlayer player;
    public final long position;

    public MPVPlayerLongAction(MPVPlayer player, long position, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.position = position;
    }

    @Override
    public final void run() {
        // The single long field serves all three branches, so its meaning depends only on the
        // opcode. Opcode 0 dispatches a position, 1 seeks and any other value dispatches a
        // duration.
        switch(this.opcode) {
            case 0 -> MPVPlayer.runDispatchPosition(this.player, this.position);
            case 1 -> MPVPlayer.runSeekTo(this.player, this.position);
            default -> MPVPlayer.runDispatchDuration(this.player, this.position);
        }
    }
}
