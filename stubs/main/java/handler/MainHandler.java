/*
 * Stand-in for the Cast SDK's handler, as the SDK copy in cast/queue names it (Google's Cast SDK is served by no
 * registry): a Handler on the given looper. The code only makes kind 4; the stand-in does not read it.
 */
package handler;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler extends Handler {
    public MainHandler(Looper looper, int kind) {
        super(looper);
    }
}
