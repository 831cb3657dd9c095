package com.galrezo.cordova.plugins.mkEXO.player;

import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.player.VLCPlayerSurfaceCallbacks.VLCPlayer$1;
import com.galrezo.cordova.plugins.mkEXO.player.VLCPlayerPositionPoll.VLCPlayer$2;

/**
 * Runs a callback on a target whose type depends on the opcode. The cast fails with
 * ClassCastException if the target does not match.
 */
public final class PlayerDispatchTask implements Runnable {
    public final int opcode;
    public final Object target;

    public PlayerDispatchTask(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any opcode above 2 treats the target as a SubtitleView.
        switch (this.opcode) {
            case 0 -> MPVPlayer.runSurfaceDestroyed((MPVPlayer)this.target);
            case 1 -> VLCPlayer$1.invokeSurfaceCreated((VLCPlayer$1)this.target);
            case 2 -> VLCPlayer$2.invokeUpdatePosition((VLCPlayer$2)this.target);
            default -> MPVPlayer.runSetSubtitleView((SubtitleView)this.target);
        }
    }
}
