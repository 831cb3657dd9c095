/*
 * Stand-in for the Cast SDK's binder wrapper of a SessionListener (Google's Cast SDK is served by no registry):
 * the binder that carries the listener to the session manager service in a parcel.
 */
package castframework;

import android.os.Binder;

public final class ListenerStub extends Binder {
    final SessionListener<CastSession> listener;

    public ListenerStub(SessionListener<CastSession> listener) {
        this.listener = listener;
    }
}
