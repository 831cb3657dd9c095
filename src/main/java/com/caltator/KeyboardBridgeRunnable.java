package com.caltator;

// Runs a keyboard action on the bridge: 0 shows the keyboard, anything else hides it.
public final class KeyboardBridgeRunnable implements Runnable {
    /**
     * Only 0 selects showing; every other value, including negatives, falls through to hiding.
     */
    public final int action;
    public final MainActivity.KeyboardBridge bridge;

    public KeyboardBridgeRunnable(MainActivity.KeyboardBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.bridge.showKeyboard();
                break;
            default:
                this.bridge.hideKeyboard();
                break;
        }
    }
}
