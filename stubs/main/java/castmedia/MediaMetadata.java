/*
 * Stand-in for the Cast SDK's MediaMetadata (Google's Cast SDK is served by no registry): values by key in
 * `data` and images. The media type the code gives (1) is not kept.
 */
package castmedia;

import android.os.Bundle;

import castimages.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    public final Bundle data = new Bundle();
    public final List<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
    }

    /** Refuses a key whose value is not a string (the stand-in knows the title key only). */
    public static void requireStringKey(String key) {
        if (!KEY_TITLE.equals(key)) {
            throw new IllegalArgumentException("Value for " + key + " is not a String");
        }
    }
}
