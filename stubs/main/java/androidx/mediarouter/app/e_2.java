/*
 * Stand-in for androidx.mediarouter's route chooser dialog (obfuscated e_2; androidx.mediarouter is served by no
 * registry here): a plain dialog listing, one row each, the routes of RouteManager that match its selector `j`.
 * Tapping a row picks that route. While attached to its window (`w`) its callback `i` is registered on the
 * router `h`; h() refreshes the list.
 */
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import routing.MediaRouteSelector;
import routing.RouteManager;

public class e_2 extends Dialog {
    public MediaRouteSelector j = MediaRouteSelector.EMPTY;
    public boolean w;
    public final RouteManager h;
    public final b_2 i;
    private final LinearLayout list;

    public e_2(Context context) {
        super(context);
        h = RouteManager.getInstance(context);
        i = new b_2(this);
        setTitle("Cast to");
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        setContentView(list);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        w = true;
        // Unlike the androidx chooser, attaching does not refresh the list, so h() must be called.
        h.addCallback(j, i, 1);
    }

    @Override
    public void onDetachedFromWindow() {
        w = false;
        h.removeCallback(i);
        super.onDetachedFromWindow();
    }

    /** Shows the routes matching the selector. */
    public void h() {
        list.removeAllViews();
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        for (RouteManager.Route route : h.getRoutes(j)) {
            TextView row = new TextView(getContext());
            row.setText(route.name);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(v -> h.selectRoute(route));
            list.addView(row);
        }
    }
}
