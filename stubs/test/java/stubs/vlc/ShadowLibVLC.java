/*
 * Stand-in for the native side of libVLC's LibVLC (served Java layer, native engine not loadable
 * here: LibVLC's constructor loads libvlcjni and ends the process with System.exit(1) when it cannot).
 * Nothing is loaded, and the options of nativeNew (a real engine's caches and subtitle renderer) have
 * nothing to tune, so it does nothing (see ShadowVLCObject). Each instance owns the stand-in
 * engine's thread, on which media are opened and parsed, as libVLC does on its own threads.
 */
package stubs.vlc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

@Implements(value = LibVLC.class, isInAndroidSdk = false)
public class ShadowLibVLC extends ShadowVLCObject {

    /** The version of the served Java layer (libvlc-all 3.6.0). */
    private static final int MAJOR_VERSION = 3;

    private final ExecutorService engine = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "libvlc-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    /** There is no native library to load. */
    @Implementation
    protected static void loadLibraries() {
    }

    @Implementation
    protected static int majorVersion() {
        // libVLC asks the loaded native library for its version; this stub always answers the same
        // fixed number.
        return MAJOR_VERSION;
    }

    @Implementation
    protected void nativeRelease() {
        engine.shutdownNow();
    }

    /** Runs a task on the engine's thread; nothing runs once the instance is released. */
    void post(Runnable task) {
        try {
            engine.execute(task);
        } catch (RejectedExecutionException released) {
            // LibVLC was released: the task is dropped, as its objects are gone.
        }
    }
}
