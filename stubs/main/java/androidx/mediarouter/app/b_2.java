/*
 * Stand-in for androidx.mediarouter's route chooser callback (obfuscated b_2; androidx.mediarouter is served by
 * no registry here): closes the chooser e_2 when a route is picked.
 */
package androidx.mediarouter.app;

import routing.RouteManager;

public final class b_2 extends RouteManager.Callback {
    private final e_2 dialog;

    b_2(e_2 dialog) {
        this.dialog = dialog;
    }

    /**
     * Only selection is handled. The androidx callback also refreshes the list on route changes.
     */
    @Override
    public void onRouteSelected(RouteManager router, RouteManager.Route route) {
        dialog.dismiss();
    }
}
