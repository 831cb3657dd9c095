/*
 * Stand-in for the Cast SDK's internal logger (Google's Cast SDK is served by no registry): writes to
 * android.util.Log under its tag, the optional prefix before each message. Only the members the code uses.
 */
package logging;

import android.util.Log;

public final class Logger {
    private final String tag;
    private final String prefix;

    public Logger(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix == null ? "" : prefix;
    }

    public void warn(Throwable t, String format, Object... args) {
        Log.w(tag, prefix + String.format(format, args), t);
    }
}
