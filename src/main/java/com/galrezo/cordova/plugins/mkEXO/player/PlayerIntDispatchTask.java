/*
 * Carries an untyped target and two ints, and hands them to either an MPVPlayer or a VLCPlayer
 * layout method. The target's cast happens only when run executes.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class PlayerIntDispatchTask implements Runnable {
    public final int opcode;
    public final Object target;
    public final int firstValue;
    public final int secondValue;

    /**
     * The argument order here is target first and opcode last, which differs from
     * PlayerDispatchTask, where the opcode comes first.
     */
    public PlayerIntDispatchTask(Object target, int firstValue, int secondValue, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        // Opcode 0 expects an MPVPlayer. Any other value expects a VLCPlayer.
        switch (this.opcode) {
            case 0 -> MPVPlayer.runSurfaceSizeChanged((MPVPlayer)this.target, this.firstValue, this.secondValue);
            default -> VLCPlayer.invokeVideoLayout((VLCPlayer)this.target, this.firstValue, this.secondValue);
        }
    }
}
