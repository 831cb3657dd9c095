package com.galrezo.cordova.plugins.mkEXO;

/**
 * Opcode 0 runs the deferred update; every other value shows the route chooser.
 */
public final class CastHelperTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final CastHelper helper;

    public CastHelperTask(CastHelper helper, int opcode) {
        this.opcode = opcode;
        this.helper = helper;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                CastHelper.runDeferredUpdate(helper);
                break;
            default:
                CastHelper.runDeferredRouteChooser(helper);
                break;
        }
    }
}
