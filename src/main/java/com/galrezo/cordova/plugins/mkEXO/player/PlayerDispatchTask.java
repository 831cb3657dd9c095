/*
 * Dispatches one-argument calls across MPVPlayer and the VLC helper classes from a single Runnable
 * type. The target is stored as Object, and run casts it to the type that the opcode's branch
 * expects.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import androidx.media3.ui.SubtitleView;




public final class PlayerDispatchTask implements Runnable {
    public final int opcode;
    public final Object target;

    public PlayerDispatchTask(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target's type must match the opcode. A mismatch throws ClassCastException when run
        // executes, not when the task is built.
        switch (this.opcode) {
            case 0 -> MPVPlayer.runSurfaceDestroyed((MPVPlayer)this.target);
            case 1 -> VLCPlayerSurfaceCallbacks.invokeSurfaceCreated((VLCPlayerSurfaceCallbacks)this.target);
            case 2 -> VLCPlayerPositionPoll.invokeUpdatePosition((VLCPlayerPositionPoll)this.target);
            // Any opcode other than 0, 1 or 2 expects a SubtitleView, which is passed to a static
            // MPVPlayer method.
            default -> MPVPlayer.runSetSubtitleView((SubtitleView)this.target);
        }
    }
}
