/*
 * Stand-in for the Cast SDK's WebImage (Google's Cast SDK is served by no registry): an image URL. The code
 * gives its size as 0 (unknown); the stand-in does not keep it.
 */
package castimages;

import android.net.Uri;

public final class WebImage {
    public final Uri url;

    public WebImage(Uri url, int width, int height) {
        this.url = url;
    }
}
