/*
 * Stand-in for the Cast SDK's MediaLoadRequestData (Google's Cast SDK is served by no registry): what a load
 * asks the device to play. CastHelper passes null for the queue and for the six options after the rate, 1.0 for
 * the rate and 0 for the last; the stand-in keeps none of them.
 */
package castmedia;

import com.google.android.gms.cast.MediaInfo;

public final class MediaLoadOptions {
    public final MediaInfo mediaInfo;
    public final Boolean autoplay;
    public final long positionMs;

    public MediaLoadOptions(MediaInfo mediaInfo, Object queueData, Boolean autoplay, long positionMs,
            double playbackRate, Object option6, Object option7, Object option8, Object option9, Object option10,
            Object option11, long option12) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
        this.positionMs = positionMs;
    }
}
