package com.galrezo.cordova.plugins.mkEXO.cordova;

import com.galrezo.cordova.plugins.mkEXO.player.VLCPlayer;

import java.util.concurrent.ThreadFactory;

/**
 * Fabrique de threads partagée : 0 pour le relais local, 1 et les autres
 * valeurs pour le lecteur VLC.
 */
public final class DispatchThreadFactory implements ThreadFactory {

    public final int kind;

    public DispatchThreadFactory(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(final Runnable r) {
        // kind is fixed at construction, so a factory always yields one thread type. Only 0 maps
        // to the relay, and any unknown value falls back to the diagnostic thread.
        return switch (kind) {
            case 0 -> StreamProxy.buildDaemonThread(r);
            case 1 -> VLCPlayer.buildVlcThread(r);
            default -> VLCPlayer.buildDiagnosticThread(r);
        };
    }
}
