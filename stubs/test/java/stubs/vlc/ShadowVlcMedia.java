/*
 * Stand-in for the native side of libVLC's Media (served Java layer, native engine not loadable
 * here). A media is a location; parsing opens it on the engine's thread (MediaProbe) and reports
 * ParsedChanged, after which the media has the tracks it was found to have (none unless the media
 * has them). Options tune a real engine's decoding and caching; the stand-in takes
 * them and has nothing to tune.
 */
package stubs.vlc;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowVlcMedia extends ShadowVLCObject {

    /** libVLC's parsed status values (IMedia.ParsedStatus). */
    private static final int PARSED_STATUS_FAILED = 2;
    private static final int PARSED_STATUS_DONE = 4;

    private ShadowLibVLC libVlc;
    private String mrl;
    private MediaProbe probe;
    private boolean openFailed;

    @Implementation
    protected void nativeNewFromLocation(ILibVLC libVlc, String location) {
        this.libVlc = Shadow.extract(libVlc);
        this.mrl = location;
    }

    @Implementation
    protected boolean nativeParseAsync(int flags, int timeoutMs) {
        // flags and timeoutMs are ignored here. libVLC honours both and can end a parse as timed
        // out, which this stub never reports.
        libVlc.post(() -> {
            boolean opened = open() != null;
            dispatch(IMedia.Event.ParsedChanged, opened ? PARSED_STATUS_DONE : PARSED_STATUS_FAILED, 0, 0f, null);
        });
        return true;
    }

    @Implementation
    protected synchronized IMedia.Track[] nativeGetTracks() {
        return probe != null ? probe.tracks.toArray(new IMedia.Track[0]) : null;
    }

    /** Opens the media once (blocking); null when it cannot be opened. */
    synchronized MediaProbe open() {
        if (probe == null && !openFailed) {
            try {
                probe = MediaProbe.open(mrl);
            } catch (IOException e) {
                openFailed = true;
            }
        }
        return probe;
    }
}
