package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;

/**
 * Runs a deferred plugin action chosen by kind; the target's type depends on the kind.
 */
public final class DispatchRunnable implements Runnable {
    // Choisit l'action executee par run()
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                Plugin.wipeKeystore((CallbackContext) target);
                break;
        }
    }
}
