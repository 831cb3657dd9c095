/*
 * Stand-in for the native side of libVLC's video output window, AWindow (served Java layer, native
 * engine not loadable here). The Java layer reports the window size and touch events to the native
 * video output; the stand-in engine decodes no picture, so there is nothing to scale or to click and
 * both are taken and dropped.
 */
package stubs.vlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.AWindow;

@Implements(value = AWindow.class, isInAndroidSdk = false)
public class ShadowAWindow {

    @Implementation
    protected static void nativeOnWindowSize(long nativeHandle, int width, int height) {
    }

    @Implementation
    protected static void nativeOnMouseEvent(long nativeHandle, int action, int button, int x, int y) {
    }
}
