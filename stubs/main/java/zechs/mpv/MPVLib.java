/*
 * Stand-in for zechs.mpv.MPVLib, the JNI bridge to libmpv (served by no registry). There is no
 * native mpv on this machine, so nothing loads it: `a` (native library loaded) stays false and
 * DualPlayerController falls back to Media3 as it is written. The entry points are declared native,
 * as in a JNI bridge, so a call made anyway throws UnsatisfiedLinkError. Only the members that
 * MPVPlayer and DualPlayerController use.
 */
package zechs.mpv;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public final class MPVLib {

    /** True once the native library is loaded; never here. */
    public static boolean a = false;

    /** Registered event observers. */
    public static final List<EventObserver> b = new ArrayList<>();

    /** Registered log observers. */
    public static final List<LogObserver> c = new ArrayList<>();

    private MPVLib() {
    }

    public static native void create(Context context);

    public static native void init();

    public static native void destroy();

    public static native void attachSurface(Surface surface);

    public static native void detachSurface();

    public static native void command(String[] cmd);

    public static native void setOptionString(String name, String value);

    public static native void observeProperty(String property, int format);

    public static native Integer getPropertyInt(String property);

    public static native Double getPropertyDouble(String property);

    public static native String getPropertyString(String property);

    public static native void setPropertyString(String property, String value);

    public static native void setPropertyBoolean(String property, boolean value);

    public static native void setPropertyDouble(String property, double value);

    /** Property changes and events, by the property's mpv format. */
    public interface EventObserver {
        void eventProperty(String property);

        void eventProperty(String property, long value);

        void eventProperty(String property, boolean value);

        void eventProperty(String property, String value);

        void eventProperty(String property, double value);

        void event(int eventId);
    }

    /** mpv's log lines. */
    public interface LogObserver {
        void logMessage(String prefix, int level, String text);
    }
}
