package com.galrezo.cordova.plugins.mkEXO.player;

import com.galrezo.cordova.plugins.mkEXO.player.VLCPlayerPositionPoll.VLCPlayer$2;

/**
 * Runs a callback that takes a long on a target whose type is chosen by the opcode.
 */
public final class PlayerLongDispatchTask implements Runnable {
    public final int opcode;
    public final Object target;
    public final long position;

    public PlayerLongDispatchTask(Object target, long position, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void run() {
        // Opcodes 0 and 1 expect a Media3Player. The default branch expects a VLCPlayer$2.
        switch (this.opcode) {
            case 0 -> Media3Player.dispatchPositionChanged((Media3Player)this.target, this.position);
            case 1 -> Media3Player.dispatchDurationChanged((Media3Player)this.target, this.position);
            default -> VLCPlayer$2.invokePositionChanged((VLCPlayer$2)this.target, this.position);
        }
    }
}
