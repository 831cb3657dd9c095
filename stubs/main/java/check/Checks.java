/*
 * Stand-in for the Cast SDK's main-thread precondition as the SDK copy in cast/queue names it (Google's Cast
 * SDK is served by no registry).
 */
package check;

import android.os.Looper;

public final class Checks {
    private Checks() {
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }
}
