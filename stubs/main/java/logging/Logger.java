/*
 * Stand-in for the Cast SDK's internal logger (Google's Cast SDK is served by no registry): writes to
 * android.util.Log under its tag. The code gives no prefix (null). Only the members the code uses.
 */
package logging;

import android.util.Log;

public final class Logger {
    private final String tag;

    public Logger(String tag, String prefix) {
        this.tag = tag;
    }

    public void warn(Throwable t, String format, Object... args) {
        Log.w(tag, String.format(format, args), t);
    }
}
