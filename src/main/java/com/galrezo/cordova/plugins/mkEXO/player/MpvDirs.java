package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;

import java.io.File;

/** Utilitaire commun : prépare les dossiers de config et de cache de libmpv. */
public final class MpvDirs {

    private MpvDirs() {}

    /**
     * Immutable holder for the two absolute paths.
     */
    public static final class Dirs {
        public final String configDir;
        public final String cacheDir;
        public Dirs(String configDir, String cacheDir) {
            this.configDir = configDir;
            this.cacheDir = cacheDir;
        }
    }

    /** Crée (idempotent) filesDir/mpv/config et filesDir/mpv/cache et retourne leurs chemins. */
    public static Dirs prepare(Context context) {
        // Both directories sit under the app's private filesDir. The mkdirs results are ignored,
        // so the paths are returned even if creation failed.
        File base = new File(context.getFilesDir(), "mpv");
        File config = new File(base, "config");
        File cache = new File(base, "cache");
        config.mkdirs();
        cache.mkdirs();
        return new Dirs(config.getAbsolutePath(), cache.getAbsolutePath());
    }
}
