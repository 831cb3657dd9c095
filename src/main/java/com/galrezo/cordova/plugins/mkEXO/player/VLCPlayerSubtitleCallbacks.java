/*
 * Listens on the subtitle SurfaceView's holder and, on creation, moves the attach call to the VLC
 * thread. It does this by posting itself with the view in a PlayerMultiTask. That task calls back
 * into invokeAttachSurface, which hands the view to VLCPlayer.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Attaches the subtitle surface once it is created
class VLCPlayerSubtitleCallbacks implements SurfaceHolder.Callback {

    final VLCPlayer player;

    public VLCPlayerSubtitleCallbacks(VLCPlayer player) {
        this.player = player;
    }

    public static void invokeAttachSurface(VLCPlayerSubtitleCallbacks callback, SurfaceView view) {
        callback.attachSubtitleSurface(view);
    }

    private void attachSubtitleSurface(SurfaceView view) {
        VLCPlayer.invokeAttachSubtitleSurface(this.player, view);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the player has no subtitle surface at that moment, nothing is attached and no task is
        // queued.
        if (VLCPlayer.getSubtitleSurface(this.player) != null) {
            final SurfaceView sv = VLCPlayer.getSubtitleSurface(this.player);
            // Opcode 3 makes PlayerMultiTask call invokeAttachSurface with this object and the
            // captured view.
            VLCPlayer.invokeRunOnVlcThread(this.player, new PlayerMultiTask(this, 3, sv));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
