/*
 * Carries a view, an activity and a long so one Runnable can push either a duration (opcode 0) or
 * a progress position (any other opcode) into the layout through LayoutProvider.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

public final class LayoutTimestampTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final View view;
    public final Activity activity;
    public final long time;

    public LayoutTimestampTask(View v, Activity act, long ts, int opcode) {
        this.opcode = opcode;
        this.view = v;
        this.activity = act;
        this.time = ts;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                LayoutProvider.applyDuration(view, activity, time);
                break;
            // Every non-zero opcode, negatives included, is treated as a position update.
            default:
                LayoutProvider.applyProgressPosition(view, activity, time);
                break;
        }
    }
}
