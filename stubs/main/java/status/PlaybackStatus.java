/*
 * Stand-in for the Cast SDK's MediaStatus (Google's Cast SDK is served by no registry): what the device plays,
 * its player state (2 playing, 3 paused), idle reason, number of queued items and position.
 */
package status;

import com.google.android.gms.cast.MediaInfo;

public final class PlaybackStatus {
    public final MediaInfo mediaInfo;
    public final int state;
    public final int reason;
    public final int itemCount;
    public final long position;

    public PlaybackStatus(MediaInfo mediaInfo, int state, int reason, int itemCount, long position) {
        this.mediaInfo = mediaInfo;
        this.state = state;
        this.reason = reason;
        this.itemCount = itemCount;
        this.position = position;
    }
}
