/*
 * Turns a menu index into a subtitle or audio track change on an mkPlayer, passing along the track
 * list and the labels captured at construction. Both lists are kept as the given references, so
 * the handlers see them as they are when the selection happens.
 */
package com.galrezo.cordova.plugins.mkEXO;

import java.util.List;

public final class PlayerListSelectionListener implements mkPlayer.OnItemSelectedListener {
    // Choisit l'action executee par onItemSelected()
    public final int mode;
    public final mkPlayer player;
    /**
     * items and labels are passed as a pair to every branch; which index each one holds is up to
     * the handler.
     */
    public final List items;
    public final List labels;

    public PlayerListSelectionListener(mkPlayer player, List items, List labels, int mode) {
        this.mode = mode;
        this.player = player;
        this.items = items;
        this.labels = labels;
    }

    @Override
    public final void onItemSelected(int index) {
        // Modes 0 and 3 apply a subtitle, 1 and 2 apply audio; any mode above 2 counts as 3.
        switch (mode) {
            case 0:
                mkPlayer.applySubtitleFromPanel(player, items, labels, index);
                break;
            case 1:
                mkPlayer.invokeApplyAudioFromDirect(player, items, labels, index);
                break;
            case 2:
                mkPlayer.invokeApplyAudioSelection(player, items, labels, index);
                break;
            // Negative modes also reach this branch.
            default:
                mkPlayer.invokeApplySubtitleSelection(player, items, labels, index);
                break;
        }
    }
}
