/*
 * Captures the state of one row in a radio-style list so that a click can be handed on together
 * with the clicked view.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds the rows, shared selection array, accent, label, color and position for one item, and
 * forwards them with the clicked view to onRadioItemClicked.
 */
public final class ItemClickListener implements View.OnClickListener {
    /**
     * rows is likewise stored by reference, so the handler sees the list as it is at click time.
     */
    public final ArrayList rows;
    /**
     * Only the array reference is kept, not a copy. Every listener built with the same array sees
     * any change the click handler makes to it.
     */
    public final int[] selIdx;
    public final View accent;
    public final TextView label;
    public final int color;
    public final int pos;
    public final mkPlayer.OnItemSelectedListener listener;

    public ItemClickListener(ArrayList rows, int[] selIdx, View accent, TextView label, int color, int pos, mkPlayer.OnItemSelectedListener listener) {
        this.rows = rows;
        this.selIdx = selIdx;
        this.accent = accent;
        this.label = label;
        this.color = color;
        this.pos = pos;
        this.listener = listener;
    }

    @Override
    public final void onClick(View clickedView) {
        // The argument order matches the field order, with the clicked view appended last.
        mkPlayer.onRadioItemClicked(
                this.rows,
                this.selIdx,
                this.accent,
                this.label,
                this.color,
                this.pos,
                this.listener,
                clickedView);
    }
}
