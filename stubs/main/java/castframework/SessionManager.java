/*
 * Stand-in for the Cast SDK's SessionManager (Google's Cast SDK is served by no registry). It keeps the
 * session with the in-process cast device: picking the device's route starts a session, endCurrentSession ends
 * it, and every session callback is posted to the main thread. Listeners are removed through the service
 * binder (transaction 3 with the listener's ListenerStub), as CastHelper.onPause does.
 */
package castframework;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import logging.Logger;
import routing.RouteManager;

public class SessionManager {
    public static final Logger LOG = new Logger("SessionManager", null);
    static final int REMOVE_LISTENER = 3;

    public final BinderProxy service = new BinderProxy(new Service());
    private final List<SessionListener<CastSession>> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String receiverApplicationId;
    private CastSession current;

    SessionManager(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public void addListener(SessionListener<CastSession> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public Session getCurrentSession() {
        return current;
    }

    /** Ends the current session; stopCasting also stops the receiver app on the device. */
    public void endCurrentSession(boolean stopCasting) {
        final CastSession session = current;
        if (session == null) {
            return;
        }
        current = null;
        main.post(() -> {
            List<SessionListener<CastSession>> targets = new ArrayList<>(listeners);
            for (SessionListener<CastSession> l : targets) l.onSessionEnding(session);
            session.connected = false;
            System.out.println("[cast device] " + session.deviceName + ": session " + session.sessionId + " ended"
                + (stopCasting ? ", receiver " + receiverApplicationId + " stopped" : ""));
            for (SessionListener<CastSession> l : targets) l.onSessionEnded(session, 0);
        });
    }

    /** Called when the device's route is picked in the chooser. */
    void startSession(RouteManager.Route route) {
        final CastSession session = new CastSession(UUID.randomUUID().toString(), route.name);
        current = session;
        main.post(() -> {
            List<SessionListener<CastSession>> targets = new ArrayList<>(listeners);
            for (SessionListener<CastSession> l : targets) l.onSessionStarting(session);
            session.connected = true;
            System.out.println("[cast device] " + route.name + ": session " + session.sessionId + " started, receiver "
                + receiverApplicationId);
            for (SessionListener<CastSession> l : targets) l.onSessionStarted(session, session.sessionId);
        });
    }

    /** The session manager service at the other end of {@link #service}. */
    private final class Service extends Binder implements SessionManagerInterface {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != REMOVE_LISTENER) {
                return super.onTransact(code, data, reply, flags);
            }
            ListenerStub stub = (ListenerStub) data.readStrongBinder();
            listeners.remove(stub.listener);
            reply.writeNoException();
            return true;
        }
    }
}
