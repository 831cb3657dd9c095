/*
 * Stand-in for the Cast SDK's Session (Google's Cast SDK is served by no registry): a session with the
 * in-process cast device, named by its id.
 */
package castframework;

public abstract class Session {
    public final String sessionId;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }
}
