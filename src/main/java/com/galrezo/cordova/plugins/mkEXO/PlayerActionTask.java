/*
 * Packs a target object, an extra object and two ints so that a Runnable can apply VOD info to a
 * view, switch to the next episode stream or apply a VLC fit mode. run() hands each branch the
 * ints and extra in its own order, and casts target and extra to the types that branch needs.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

import com.galrezo.cordova.plugins.mkEXO.player.VLCPlayer;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;

public final class PlayerActionTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Object target;
    public final int firstValue;
    public final Object extra;
    public final int secondValue;

    /**
     * Always uses opcode 1, so token and index reach applyNextEpisodeStream in that order, with
     * url as the string.
     */
    public PlayerActionTask(mkPlayer player, int token, String url, int index) {
        this.opcode = 1;
        this.target = player;
        this.firstValue = token;
        this.extra = url;
        this.secondValue = index;
    }

    /**
     * The parameter order is target, extra, first, second, which differs from the mkPlayer
     * constructor. Swapping the two ints here silently swaps them in the call.
     */
    public PlayerActionTask(Object target, Object extra, int firstValue, int secondValue, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.extra = extra;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                // Here extra must be an Activity and target a View.
                LayoutProvider.applyInfoVod((View) target, (Activity) extra, firstValue, secondValue);
                break;
            case 1:
                mkPlayer.applyNextEpisodeStream((mkPlayer) target, firstValue, (String) extra, secondValue);
                break;
            // Opcode 2 and every value other than 0 and 1 end here, casting target to VLCPlayer
            // and extra to VideoFitMode.
            default:
                VLCPlayer.invokeApplyFitModeWithArgs((VLCPlayer) target, (VideoFitMode) extra, firstValue, secondValue);
                break;
        }
    }
}
