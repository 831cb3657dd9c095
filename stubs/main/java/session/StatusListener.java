/*
 * Stand-in for the Cast SDK's media status callback as the SDK copy in cast/queue registers it (Google's Cast
 * SDK is served by no registry). The code only makes kind 1, the MediaQueue's: on a new status the queue takes
 * its new position and, when that changed, refreshes.
 */
package session;

import cast.queue.MediaQueue;

public final class StatusListener {
    private final MediaQueue queue;

    public StatusListener(int kind, MediaQueue queue) {
        this.queue = queue;
    }

    public void onStatusUpdated() {
        long position = queue.computePlaybackPosition();
        if (position != queue.currentPosition) {
            queue.currentPosition = position;
            queue.refresh();
        }
    }
}
