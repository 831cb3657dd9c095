/*
 * Implements IVideoPlayer by forwarding playback, track and query calls to one of three backend
 * players: MPV, Media3 or VLC. Only the backend chosen in the constructor is ever created. use()
 * switches the current backend: it detaches the surface and callback from the old one, then
 * attaches the shared BaseVideoSurfaceView, the cached callback and the cached SubtitleView to the
 * new one. Because the callback and subtitle view are stored here, they can be set before or after
 * a switch and still reach whichever backend is current. When no backend is current, actions do
 * nothing and getters return zero, false, an empty list, VideoFitMode.DEFAULT or an all-null
 * CodecInfo.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;

import java.util.Collections;
import java.util.List;

import zechs.mpv.MPVLib;

/**
 * Contrôleur multi-moteur : délègue à l'instance du backend choisi
 * et applique l'attach/detach de surface.
 */
public class DualPlayerController implements IVideoPlayer {

    public enum Backend { MPV, MEDIA3, VLC }

    private final BaseVideoSurfaceView surfaceView;
    private final MediaType mediaType;
    /**
     * At most one of these three is non-null after construction, and release() clears all of them.
     */
    private MPVPlayer mpv;
    private Media3Player media3;
    private VLCPlayer vlc;

    /**
     * The backend actually in use. It can differ from the one asked for when use() had to fall
     * back.
     */
    private Backend currentBackend = Backend.MEDIA3;
    private IVideoPlayer current;

    /**
     * Kept here so use() can hand them to a newly selected backend.
     */
    private Callback callback;
    private SubtitleView subtitleView;

    public DualPlayerController(Context context,
                                BaseVideoSurfaceView surfaceView,
                                Backend initialBackend) {
        // Defaults to VLC subtitle mode 0 and MediaType.LIVE.
        this(context, surfaceView, initialBackend, 0, MediaType.LIVE);
    }

    public DualPlayerController(Context context,
                                BaseVideoSurfaceView surfaceView,
                                Backend initialBackend,
                                int vlcSubtitleMode) {
        this(context, surfaceView, initialBackend, vlcSubtitleMode, MediaType.LIVE);
    }

    public DualPlayerController(Context context,
                                BaseVideoSurfaceView surfaceView,
                                Backend initialBackend,
                                int vlcSubtitleMode,
                                MediaType mediaType) {
        this.surfaceView = surfaceView;
        this.mediaType = mediaType;
        Backend requestedBackend = initialBackend;
        // If MPV is requested but MPVLib.a is false, the request is downgraded to MEDIA3 with a
        // warning before any player is built.
        if (requestedBackend == Backend.MPV && !MPVLib.a) {
            Log.w("DualPlayerController", "MPV demande mais indisponible — bascule sur Media3");
            requestedBackend = Backend.MEDIA3;
        }
        // Seul le backend demandé est instancié.
        this.media3 = requestedBackend == Backend.MEDIA3
                ? new Media3Player(context, this.mediaType)
                : null;
        this.mpv = requestedBackend == Backend.MPV
                ? new MPVPlayer(context)
                : null;
        this.vlc = requestedBackend == Backend.VLC
                ? new VLCPlayer(context, vlcSubtitleMode, this.mediaType)
                : null;
        // The surface is bound here. The callback and subtitle view are still null at this point
        // and reach the backend later through their setters.
        use(requestedBackend);
    }

    public Backend getBackend() {
        return currentBackend;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Example: a controller built with VLC that receives use(MPV) finds mpv null. It falls back in
     * the order media3, vlc, mpv, lands on vlc, logs a warning and records VLC as the current
     * backend.
     */
    public void use(Backend backend) {
        // Détache l'ancien
        if (current != null) {
            // Each detach and attach step is wrapped, so a failing backend cannot block the
            // switch.
            try { current.detachSurface(); } catch (Throwable ignored) {}
            try { current.setCallback(null); } catch (Throwable ignored) {}
        }
        IVideoPlayer selected = backend == Backend.MPV ? mpv : (backend == Backend.VLC ? vlc : media3);
        if (selected == null) {
            // Backend demandé non instancié : repli sur le premier disponible
            selected = media3 != null ? media3 : (vlc != null ? vlc : mpv);
        }
        // Reached when no instance exists, for example after release(). current then stays null
        // and all forwarding becomes a no-op.
        if (selected == null) {
            Log.e("DualPlayerController", "aucun backend disponible pour " + backend);
            current = null;
            return;
        }
        if (selected != (backend == Backend.MPV ? mpv : (backend == Backend.VLC ? vlc : media3))) {
            Log.w("DualPlayerController", backend + " non instancie — repli sur le backend disponible");
            backend = selected == media3 ? Backend.MEDIA3 : (selected == vlc ? Backend.VLC : Backend.MPV);
        }
        currentBackend = backend;
        current = selected;
        // Rattache
        try { current.attachSurface(surfaceView); } catch (Throwable ignored) {}
        try { current.setCallback(callback); } catch (Throwable ignored) {}
        try { current.setSubtitleView(subtitleView); } catch (Throwable ignored) {}
    }

    public void refreshVideoSurface() {
        // Only the current backend is refreshed, and each backend exposes its own method for this.
        if (media3 != null && currentBackend == Backend.MEDIA3) {
            media3.refreshSurface();
        }
        if (mpv != null && currentBackend == Backend.MPV) {
            mpv.refreshSurfaceSize();
        }
        if (vlc != null && currentBackend == Backend.VLC) {
            vlc.refreshSurface();
        }
    }

    public void setSubtitleStyle(int style) {
        // Subtitle styling applies only while VLC is the current backend.
        if (vlc != null && currentBackend == Backend.VLC) {
            vlc.setSubtitleStyle(style);
        }
    }

    public void setVlcSubtitleSurface(SurfaceView subtitleSurface) {
        // Unlike the style, the subtitle surface is passed whenever a VLC instance exists, even if
        // another backend is current.
        if (vlc != null) {
            vlc.setSubtitleSurface(subtitleSurface);
        }
    }

    // ——— Délégation API ———

    @Override
    public void setCallback(Callback cb) {
        // Stored even when no backend is current, so use() can apply it later.
        this.callback = cb;
        if (current != null) current.setCallback(cb);
    }

    @Override
    public void setSubtitleView(SubtitleView view) {
        this.subtitleView = view;
        if (current != null) current.setSubtitleView(view);
    }

    @Override
    public void addExternalSubtitle(Uri localUri,
                                    String mimeType,
                                    String language,
                                    String playerUrl) {
        if (current != null) {
            // Backend failures are swallowed here, whereas the other forwarded actions such as
            // play or seekTo let exceptions through.
            try { current.addExternalSubtitle(localUri, mimeType, language, playerUrl); } catch (Throwable ignored) {}
        }
    }

    /**
     * The controller owns the surface it was built with and backends receive it through use(), so
     * a surface passed here is ignored.
     */
    @Override public void attachSurface(BaseVideoSurfaceView surface) { /* no-op, bound au contrôleur */ }

    @Override
    public void detachSurface() {
        if (current != null) current.detachSurface();
    }

    @Override
    public void play() {
        if (current != null) current.play();
    }

    @Override
    public void pause() {
        if (current != null) current.pause();
    }

    @Override
    public void stop() {
        if (current != null) current.stop();
    }

    @Override
    public void release() {
        // Detaches the current backend first, then releases each created instance and sets it to
        // null. A second call therefore does nothing, and later calls fall back to the no-backend
        // defaults.
        if (current != null) {
            try { current.detachSurface(); } catch (Throwable ignored) {}
        }
        if (media3 != null) {
            try { media3.release(); } catch (Throwable ignored) {}
            media3 = null;
        }
        if (mpv != null) {
            try { mpv.release(); } catch (Throwable ignored) {}
            mpv = null;
        }
        if (vlc != null) {
            try { vlc.release(); } catch (Throwable ignored) {}
            vlc = null;
        }
        current = null;
    }

    @Override
    public void seekTo(long positionMs) {
        if (current != null) current.seekTo(positionMs);
    }

    @Override
    public long getPositionMs() {
        return current != null ? current.getPositionMs() : 0L;
    }

    @Override
    public long getDurationMs() {
        return current != null ? current.getDurationMs() : 0L;
    }

    @Override
    public boolean isPlaying() {
        return current != null && current.isPlaying();
    }

    @Override
    public void playUrl(String url) {
        if (current != null) current.playUrl(url);
    }

    @Override
    public void stopAndPlay(String url) {
        if (current != null) current.stopAndPlay(url);
    }

    @Override public List<TrackInfo> listAudioTracks() {
        return current != null ? current.listAudioTracks() : EMPTY_TRACKS;
    }

    @Override public List<TrackInfo> listSubtitleTracks() {
        return current != null ? current.listSubtitleTracks() : EMPTY_TRACKS;
    }

    @Override
    public void selectAudioTrack(String trackId) {
        if (current != null) current.selectAudioTrack(trackId);
    }

    @Override
    public void selectSubtitleTrack(String trackId) {
        if (current != null) current.selectSubtitleTrack(trackId);
    }

    @Override
    public void disableSubtitles() {
        if (current != null) current.disableSubtitles();
    }

    @Override
    public void disableAudio() {
        if (current != null) current.disableAudio();
    }

    @Override
    public void autoSelectAudio() {
        if (current != null) current.autoSelectAudio();
    }

    @Override
    public void autoSelectSubtitles() {
        if (current != null) current.autoSelectSubtitles();
    }

    @Override
    public void setVideoFitMode(VideoFitMode mode) {
        if (current != null) current.setVideoFitMode(mode);
    }

    @Override
    public VideoFitMode getVideoFitMode() {
        return current != null ? current.getVideoFitMode() : VideoFitMode.DEFAULT;
    }

    /**
     * Shared defaults for when no backend is current. The CodecInfo has every field null.
     */
    private static final List<TrackInfo> EMPTY_TRACKS = Collections.emptyList();
    private static final CodecInfo EMPTY_CODEC =
            new CodecInfo(null, null, null, null, null, null, null);

    @Override public int getAudioTrackCount()                  { return current != null ? current.getAudioTrackCount() : 0; }
    @Override public int getSubtitleTrackCount()               { return current != null ? current.getSubtitleTrackCount() : 0; }
    @Override public CodecInfo getVideoCodecInfo()             { return current != null ? current.getVideoCodecInfo() : EMPTY_CODEC; }
    @Override public CodecInfo getAudioCodecInfo()             { return current != null ? current.getAudioCodecInfo() : EMPTY_CODEC; }
}
