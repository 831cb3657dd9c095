/*
 * Stand-in for Google Play services' BasePendingResult (served by no registry): the result of a request that
 * completes later, successfully or not. B attaches the callback (run at once if the result is already in); w
 * cancels, after which no callback runs.
 */
package com.google.android.gms.common.api.internal;

public class BasePendingResult {
    private boolean done;
    private boolean success;
    private boolean canceled;
    private Object result;
    private Runnable callback;

    public final void complete(boolean success, Object result) {
        // A second result is ignored here; Play services throws on it.
        if (canceled || done) return;
        this.done = true;
        this.success = success;
        this.result = result;
        if (callback != null) {
            Runnable c = callback;
            callback = null;
            c.run();
        }
    }

    public final boolean isSuccess() {
        return done && success;
    }

    public final Object getResult() {
        return result;
    }

    public final void B(Runnable callback) {
        if (canceled) return;
        if (done) {
            callback.run();
        } else {
            this.callback = callback;
        }
    }

    public final void w() {
        canceled = true;
        callback = null;
    }
}
