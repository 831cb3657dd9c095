/*
 * Holds a task choice until the Runnable is run, then picks one of three UI tasks by action code
 * and casts the stored target to the type that task needs.
 */
package com.caltator;

import android.view.View;

import com.galrezo.cordova.plugins.mkEXO.mkPlayer;

// Dispatches a UI task chosen by action code; the target's type depends on the action.
public final class UiDispatchRunnable implements Runnable {
    public final int action;
    /**
     * The cast happens only inside run, so a target of the wrong type fails there with
     * ClassCastException, not at construction.
     */
    public final Object target;

    public UiDispatchRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.KeyboardBridge.disableFocus((View) this.target);
                break;
            case 1:
                ((MainActivity) this.target).demarrerWebView();
                break;
            // Any code other than 0 or 1 lands here, so the target must then be an mkPlayer.
            default:
                MainActivity.resetPlayerOk((mkPlayer) this.target);
                break;
        }
    }
}
