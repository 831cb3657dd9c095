/*
 * Defers one of four hide operations on a LayoutProvider.ViewHolder: opcodes 0, 1 and 2 hide the
 * bottom controls, top scrim and bottom scrim, and any other value hides the top control bar.
 */
package com.galrezo.cordova.plugins.mkEXO;

public final class LayoutHolderTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final LayoutProvider.ViewHolder holder;

    public LayoutHolderTask(LayoutProvider.ViewHolder holder, int opcode) {
        this.opcode = opcode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                LayoutProvider.hideBottomControlsNow(holder);
                break;
            case 1:
                LayoutProvider.hideTopScrimNow(holder);
                break;
            case 2:
                LayoutProvider.hideBottomScrimNow(holder);
                break;
            // Negative opcodes and those above 2 also end here.
            default:
                LayoutProvider.hideTopControlBarNow(holder);
                break;
        }
    }
}
