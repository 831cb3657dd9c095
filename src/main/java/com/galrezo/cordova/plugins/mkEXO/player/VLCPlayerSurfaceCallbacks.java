/*
 * Receives video surface events and routes each one to VLCPlayer. Creation is deferred to the main
 * handler through a PlayerDispatchTask that calls back into handleSurfaceCreated. Size changes and
 * destruction are handled directly on the calling thread.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.view.Surface;

/** Forwards video surface lifecycle events to the VLC player. */
class VLCPlayerSurfaceCallbacks implements BaseVideoSurfaceView.SurfaceListener {
    final VLCPlayer player;

    public VLCPlayerSurfaceCallbacks(VLCPlayer player) {
        this.player = player;
    }

    public static void invokeSurfaceCreated(VLCPlayerSurfaceCallbacks listener) {
        listener.handleSurfaceCreated();
    }

    private void handleSurfaceCreated() {
        // Views are attached before the refresh, so the refresh runs with the views already in
        // place.
        VLCPlayer.invokeAttachViews(this.player);
        this.player.refreshSurface();
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        // The Surface argument is not used. Opcode 1 makes PlayerDispatchTask call
        // invokeSurfaceCreated, which runs handleSurfaceCreated on the main handler.
        VLCPlayer.getMainHandler(this.player).post(new PlayerDispatchTask(1, this));
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        // The fit mode is applied before the forced refresh, so the refresh uses the updated mode.
        VLCPlayer.invokeApplyFitMode(this.player);
        VLCPlayer.invokeRefreshSurfaceForced(this.player);
    }

    @Override
    public void onSurfaceDestroyed() {
        VLCPlayer.invokeDetachVoutAndWait(this.player);
    }
}
