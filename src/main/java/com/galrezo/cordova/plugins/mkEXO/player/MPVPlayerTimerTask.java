package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of two MPVPlayer$3 event handlers.
 */
public final class MPVPlayerTimerTask implements Runnable {
    public final int opcode;
    public final MPVPlayer$3 task;

    public MPVPlayerTimerTask(MPVPlayer$3 task, int opcode) {
        this.opcode = opcode;
        this.task = task;
    }

    @Override
    public final void run() {
        // Opcode 0 handles a property event. Any other value handles a general event.
        switch (this.opcode) {
            case 0 -> MPVPlayer$3.runEventProperty(this.task);
            default -> MPVPlayer$3.runEvent(this.task);
        }
    }
}
