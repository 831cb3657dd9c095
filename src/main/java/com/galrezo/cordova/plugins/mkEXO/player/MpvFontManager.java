package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class MpvFontManager {
    private MpvFontManager() {}

    private static void copyAssetIfMissing(Context ctx, String assetPath, File out) {
        // A non-empty file is kept as is. An empty file is overwritten. A failed copy is deleted,
        // so a later call copies it again.
        if (out.exists() && out.length() > 0) return;
        try (InputStream in  = ctx.getAssets().open(assetPath);
             FileOutputStream os = new FileOutputStream(out)) {
            // Copies in 64 KiB chunks.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
            os.flush();
        } catch (Throwable failed) {
            out.delete();
        }
    }

    /** Installe la police arabe dans le dossier attendu par la config libmpv. */
    public static void ensureFonts(Context ctx, File mpvDir) {
        // mkdirs also creates mpvDir if it is missing, which FileOutputStream would not do.
        File fontsDir = new File(mpvDir, "fonts");
        fontsDir.mkdirs();

        // Copie la police livrée dans assets/mpvfonts
        copyAssetIfMissing(ctx, "mpvfonts/noto_naskh_arabic_regular.ttf",
                new File(fontsDir, "noto_naskh_arabic_regular.ttf"));

        // Option de compatibilité : propose aussi la police à la racine si vous la référencez sans dossier
        copyAssetIfMissing(ctx, "mpvfonts/noto_naskh_arabic_regular.ttf",
                new File(mpvDir, "noto_naskh_arabic_regular.ttf"));
    }
}
