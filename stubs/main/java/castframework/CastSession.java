/*
 * Stand-in for the Cast SDK's CastSession (Google's Cast SDK is served by no registry): a session on the
 * in-process cast device. It is connected from just before onSessionStarted until just before onSessionEnded;
 * its media client sends loads to the device.
 */
package castframework;

import castclient.MediaClient;

public class CastSession extends Session {
    public final MediaClient mediaClient;
    final String deviceName;
    boolean connected;

    CastSession(String sessionId, String deviceName) {
        super(sessionId);
        this.deviceName = deviceName;
        this.mediaClient = new MediaClient(this);
    }

    public boolean isConnected() {
        return connected;
    }
}
