/*
 * Forwards one long to a Media3Player or to a VLC position poll, with the target cast only when
 * run executes.
 */
package com.galrezo.cordova.plugins.mkEXO.player;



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
        // Opcodes 0 and 1 expect a Media3Player. The default branch expects a VLCPlayerPositionPoll.
        switch (this.opcode) {
            case 0 -> Media3Player.dispatchPositionChanged((Media3Player)this.target, this.position);
            case 1 -> Media3Player.dispatchDurationChanged((Media3Player)this.target, this.position);
            // VLCPlayerPositionPoll.updatePosition posts this task with opcode 2 to the main
            // handler. That is how a sampled position reaches notifyPositionChanged on that
            // thread.
            default -> VLCPlayerPositionPoll.invokePositionChanged((VLCPlayerPositionPoll)this.target, this.position);
        }
    }
}
