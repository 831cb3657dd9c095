/*
 * Holds four untyped references and an opcode so that one Runnable type can dispatch to a layout,
 * plugin, radio-list or MPV action. run() casts each slot to the type its branch needs, so what
 * first to fourth mean changes with the opcode. A mismatched object throws ClassCastException when
 * the task runs.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galrezo.cordova.plugins.mkEXO.player.MPVPlayer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;

public final class MixedActionTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MixedActionTask(Object first, Object second, Object third, Object fourth, int opcode) {
        this.opcode = opcode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // This switch has no default branch, so an opcode outside 0 to 3 makes run() return
        // without doing anything.
        switch (opcode) {
            case 0:
                LayoutProvider.applyCodecInfo((View) first, (Activity) second, (String) third, (String) fourth);
                break;
            case 1:
                Plugin.showToast((Plugin) first, (Plugin) second, (String) third, (CallbackContext) fourth);
                break;
            case 2:
                mkPlayer.scrollToSelectedRadio((mkPlayer) first, (int[]) second, (LinearLayout) third, (ScrollView) fourth);
                break;
            case 3:
                // The list and latch are passed by reference, so whatever runQueryTracks does to
                // them is visible to every other holder of the same objects.
                MPVPlayer.runQueryTracks((MPVPlayer) first, (ArrayList) second, (String) third, (CountDownLatch) fourth);
                break;
        }
    }
}
