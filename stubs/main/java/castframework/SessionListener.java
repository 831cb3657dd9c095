/*
 * Stand-in for the Cast SDK's session listener (Google's Cast SDK is served by no registry): the nine callbacks
 * CastHelper implements. SessionManager calls them on the main thread.
 */
package castframework;

public interface SessionListener<T extends Session> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResumeFailed(T session, int error);

    void onSessionSuspended(T session, int reason);
}
