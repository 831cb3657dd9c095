package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds the list, shared int array, row and column for one item, and forwards them with the
 * clicked view to onRadioItemClicked.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final ArrayList items;
    /**
     * The array is passed as is, so every listener built with it shares the same selection state.
     */
    public final int[] ints;
    public final View view;
    public final TextView label;
    public final int row;
    public final int column;
    public final mkPlayer.OnItemSelectedListener listener;

    public ItemClickListener(ArrayList items, int[] ints, View view, TextView label, int row, int column, mkPlayer.OnItemSelectedListener listener) {
        this.items = items;
        this.ints = ints;
        this.view = view;
        this.label = label;
        this.row = row;
        this.column = column;
        this.listener = listener;
    }

    @Override
    public final void onClick(View clickedView) {
        mkPlayer.onRadioItemClicked(
                this.items,
                this.ints,
                this.view,
                this.label,
                this.row,
                this.column,
                this.listener,
                clickedView);
    }
}
