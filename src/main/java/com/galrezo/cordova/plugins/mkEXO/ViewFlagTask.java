/*
 * Carries a boolean together with either a view and an activity or a plugin and a callback. run()
 * casts target and context back for the branch the opcode picks. Opcodes 0 and 1 cast them to View
 * and Activity, which the four-argument constructor supplies. The three-argument constructor fixes
 * opcode 2, which casts them to Plugin and CallbackContext.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

import org.apache.cordova.CallbackContext;

public final class ViewFlagTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Object target;
    public final Object context;
    public final boolean flag;

    public ViewFlagTask(View v, Activity activity, boolean flag, int opcode) {
        this.opcode = opcode;
        this.target = v;
        this.context = activity;
        this.flag = flag;
    }

    /**
     * The flag and callback go into the same fields the view form uses, so run() needs no separate
     * storage.
     */
    public ViewFlagTask(Plugin p, boolean flag, CallbackContext cb) {
        this.opcode = 2;
        this.target = p;
        this.flag = flag;
        this.context = cb;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                LayoutProvider.hidePlayPauseNow((View) target, (Activity) context, flag);
                break;
            case 1:
                LayoutProvider.setControlVisibilityNow((View) target, (Activity) context, flag);
                break;
            // This branch casts target to Plugin and context to CallbackContext whichever
            // constructor built the task.
            default:
                Plugin.applyAppMode((Plugin) target, flag, (CallbackContext) context);
                break;
        }
    }
}
