/*
 * Stand-in for the Cast SDK's RemoteMediaClient (Google's Cast SDK is served by no registry). It is the media
 * channel of a session on the in-process cast device: the device records every load it is sent (url, content
 * type, title, image, autoplay, position), prints it as a "[cast device]" line, and plays it from then on
 * (getStatus). loads() gives what the device was asked to play, oldest first.
 */
package castclient;

import castframework.CastSession;

import castimages.WebImage;

import castmedia.MediaLoadOptions;
import castmedia.MediaMetadata;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import session.StatusListener;
import status.PlaybackStatus;

public class MediaClient {
    /** One load as the device received it. */
    public static final class Load {
        public final String url;
        public final String contentType;
        public final String title;
        public final String image;
        public final boolean autoplay;
        public final long positionMs;

        Load(String url, String contentType, String title, String image, boolean autoplay, long positionMs) {
            this.url = url;
            this.contentType = contentType;
            this.title = title;
            this.image = image;
            this.autoplay = autoplay;
            this.positionMs = positionMs;
        }

        @Override
        public String toString() {
            return "load url=" + url + " type=" + contentType + " title=\"" + title + "\" image=" + image
                + " autoplay=" + autoplay + " position=" + positionMs + "ms";
        }
    }

    private static final List<Load> LOADS = new ArrayList<>();

    public final List<StatusListener> callbacks = new ArrayList<>();
    private final CastSession session;
    private PlaybackStatus status;
    private int currentItemId;

    public MediaClient(CastSession session) {
        this.session = session;
    }

    /** Every load the device has been sent, oldest first. */
    public static List<Load> loads() {
        return Collections.unmodifiableList(new ArrayList<>(LOADS));
    }

    public boolean isReady() {
        return session.isConnected();
    }

    /**
     * Callable from any thread here, unlike RemoteMediaClient's status getter, which throws off
     * the main thread.
     */
    public PlaybackStatus getStatus() {
        return status;
    }

    /** The ids of the items queued on the device: the item it was last given (ids count the device's loads). */
    public List<Integer> itemIds() {
        return currentItemId == 0 ? Collections.emptyList() : Collections.singletonList(currentItemId);
    }

    public static void enqueue(ClientRequest request) {
        request.send();
    }

    /** A result that has already failed: the client was not ready to send. */
    public static BasePendingResult failedResult() {
        BasePendingResult result = new BasePendingResult();
        result.complete(false, null);
        return result;
    }

    public static BasePendingResult failedRequest() {
        System.out.println("[cast device] request not sent: media client not ready");
        return failedResult();
    }

    /** The device takes the load, records it and reports its new status to the callbacks. */
    PlaybackStatus load(MediaLoadOptions options) {
        MediaInfo info = options.mediaInfo;
        MediaMetadata metadata = info.metadata;
        String title = metadata == null ? null : metadata.data.getString(MediaMetadata.KEY_TITLE);
        WebImage image = metadata == null || metadata.images.isEmpty() ? null : metadata.images.get(0);
        boolean autoplay = Boolean.TRUE.equals(options.autoplay);
        Load load = new Load(info.url, info.contentType, title, image == null ? null : image.url.toString(),
            autoplay, options.positionMs);
        LOADS.add(load);
        currentItemId = LOADS.size();
        System.out.println("[cast device] session " + session.sessionId + ": " + load);
        status = new PlaybackStatus(info, autoplay ? 2 : 3, 0, 1, options.positionMs);
        for (StatusListener listener : new ArrayList<>(callbacks)) {
            listener.onStatusUpdated();
        }
        return status;
    }
}
