/*
 * Routes touch events to one of two mkPlayer handlers that share the stored GestureDetector:
 * opcode 0 picks the VOD handler and any other value the generic one.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class GestureTouchListener implements View.OnTouchListener {
    // Choisit l'action executee par onTouch()
    public final int opcode;
    public final GestureDetector detector;

    public GestureTouchListener(GestureDetector detector, int opcode) {
        this.opcode = opcode;
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The handler's boolean is returned unchanged, so it alone decides whether the touch
        // counts as consumed.
        switch (opcode) {
            case 0:
                return mkPlayer.consumeVodTouch(detector, view, event);
            default:
                return mkPlayer.consumeTouchForDetector(detector, view, event);
        }
    }
}
