/*
 * Passes a BaseVideoSurfaceView to one of two VLCPlayer view methods as a Runnable.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class VLCPlayerViewAction implements Runnable {
    public final int opcode;
    public final VLCPlayer player;
    public final BaseVideoSurfaceView view;

    public VLCPlayerViewAction(VLCPlayer player, BaseVideoSurfaceView view, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.view = view;
    }

    @Override
    public final void run() {
        // Opcode 0 lays out video for the view; any other value reports a fit mode change for it.
        switch (this.opcode) {
            case 0 -> VLCPlayer.invokeVideoLayoutForView(this.player, this.view);
            default -> VLCPlayer.invokeVideoFitModeChanged(this.player, this.view);
        }
    }
}
