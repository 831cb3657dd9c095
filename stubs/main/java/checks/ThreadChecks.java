/*
 * Stand-in for the Cast SDK's main-thread precondition under the name CastHelper calls (Google's Cast SDK is
 * served by no registry).
 */
package checks;

import android.os.Looper;

public final class ThreadChecks {
    private ThreadChecks() {
    }

    public static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }
}
