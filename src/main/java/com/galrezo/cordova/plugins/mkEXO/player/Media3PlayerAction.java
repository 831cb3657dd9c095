/*
 * Wraps one of two argument-free Media3Player operations as a Runnable.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class Media3PlayerAction implements Runnable {
    public final int opcode;
    public final Media3Player player;

    public Media3PlayerAction(Media3Player player, int opcode) {
        this.opcode = opcode;
        this.player = player;
    }

    @Override
    public final void run() {
        // Opcode 0 dispatches a stop; any other value refreshes the surface.
        switch (this.opcode) {
            case 0 -> Media3Player.dispatchStop(this.player);
            default -> Media3Player.refreshSurfaceSafely(this.player);
        }
    }
}
