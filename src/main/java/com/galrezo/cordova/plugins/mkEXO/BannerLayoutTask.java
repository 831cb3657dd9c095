/*
 * Bundles an opcode with three untyped references so one Runnable can later run one of five static
 * actions on AppMessageBanner, LayoutProvider or Plugin. Each constructor decides which argument
 * lands in target, source and payload. run() casts them back by opcode, so the slots must hold the
 * types the chosen branch expects, or the cast throws ClassCastException when the task runs.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BannerLayoutTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Object target;
    public final Object source;
    public final Object payload;

    /**
     * Fixes opcode 1, the branch that reads exactly this View, Activity and JSONObject.
     */
    public BannerLayoutTask(View v, Activity activity, JSONObject o) {
        this.opcode = 1;
        this.target = v;
        this.source = activity;
        this.payload = o;
    }

    public BannerLayoutTask(Object source, Object target, Object payload, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.source = source;
        this.payload = payload;
    }

    /**
     * Puts the callback in target, data in source and the string in payload, the slots that the
     * opcode 2 and default branches read.
     */
    public BannerLayoutTask(String s, Object data, CallbackContext cb, int opcode) {
        this.opcode = opcode;
        this.target = cb;
        this.source = data;
        this.payload = s;
    }

    @Override
    public final void run() {
        // Any opcode other than 0 to 3 falls to the default branch, so an unknown opcode still
        // runs an action instead of failing.
        switch (opcode) {
            case 0:
                AppMessageBanner.show((Activity) source, (View) target, (String) payload);
                break;
            case 1:
                LayoutProvider.applyControllerInfo((View) target, (Activity) source, (JSONObject) payload);
                break;
            case 2:
                Plugin.getTmdbData((String) payload, (JSONObject) source, (CallbackContext) target);
                break;
            case 3:
                Plugin.show((Plugin) source, (CallbackContext) target, (JSONArray) payload);
                break;
            default:
                Plugin.decryptKeystore((String) payload, (String) source, (CallbackContext) target);
                break;
        }
    }
}
