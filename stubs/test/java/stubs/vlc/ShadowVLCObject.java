/*
 * Stand-in for the native side of libVLC's VLCObject (the base of LibVLC, Media and MediaPlayer in
 * the served org.videolan.libvlc Java layer; its native engine cannot load here). It hands events to
 * the Java layer the way the native engine does, through VLCObject.dispatchEventFromNative, until the
 * Java layer detaches its events. Native calls that no stand-in implements do nothing and answer
 * 0, false or null (Robolectric's default for the natives of a shadowed class).
 */
package stubs.vlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "org.videolan.libvlc.VLCObject", isInAndroidSdk = false)
public class ShadowVLCObject {

    @RealObject
    private Object realVlcObject;

    private volatile boolean eventsDetached;

    @Implementation
    protected void nativeDetachEvents() {
        eventsDetached = true;
    }

    /** Sends one event to the Java layer, which turns it into its Event and posts it to its listener. */
    void dispatch(int type, long arg1, long arg2, float argf1, String args1) {
        if (eventsDetached) return;
        try {
            ReflectionHelpers.callInstanceMethod(
                    Class.forName("org.videolan.libvlc.VLCObject"),
                    realVlcObject,
                    "dispatchEventFromNative",
                    ClassParameter.from(int.class, type),
                    ClassParameter.from(long.class, arg1),
                    ClassParameter.from(long.class, arg2),
                    ClassParameter.from(float.class, argf1),
                    ClassParameter.from(String.class, args1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
