package com.caltator;

// Runs a keyboard action on the bridge: 0 shows the keyboard, anything else hides it.
public final class KeyboardBridgeRunnable implements Runnable {
    /**
     * Only 0 selects showing; every other value, including negatives, falls through to hiding.
     */
    public final int action;
    public final MainActivity.KeyboardBridge bridge;

    public KeyboardBridgeRunnable(MainActivity.KeyboardBridge keyboardBridge, int i) {
        this.action = i;
        this.bridge = keyboardBridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The bridge is passed as an argument to static helpers rather than called on directly.
        switch (this.action) {
            case 0:
                MainActivity.KeyboardBridge.showKeyboardOnUi(this.bridge);
                break;
            default:
                MainActivity.KeyboardBridge.hideKeyboardOnUi(this.bridge);
                break;
        }
    }
}
