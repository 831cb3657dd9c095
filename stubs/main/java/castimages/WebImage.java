/*
 * Stand-in for the Cast SDK's WebImage (Google's Cast SDK is served by no registry): an image URL with its size
 * (0 when unknown).
 */
package castimages;

import android.net.Uri;

public final class WebImage {
    public final Uri url;
    public final int width;
    public final int height;

    public WebImage(Uri url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
