/*
 * Defines the contract that each playback backend implements and the controller forwards. It
 * covers surface binding, transport controls, position and duration in milliseconds, audio and
 * subtitle track listing and selection by string id, fit mode and codec details. Backends report
 * preparation, state, position, buffering, size and error events through the nested Callback.
 * addExternalSubtitle has an empty default, so a backend may leave it out.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.net.Uri;

import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;

import java.util.List;

public interface IVideoPlayer {
    /**
     * Events a backend pushes to the callback registered through setCallback. Positions and
     * durations are in milliseconds.
     */
    interface Callback {
        void onPrepared(PlaybackInfo info);
        void onPlaybackStateChanged(boolean playing);
        void onPositionChanged(long positionMs);
        void onDurationChanged(long durationMs);
        void onTracksChanged();
        void onPlaybackEnded();
        void onError(String message);
        void onVideoSizeChanged(int width, int height);
        void onBuffering(boolean buffering);
    }

    void setCallback(Callback callback);
    void setSubtitleView(SubtitleView subtitleView);

    /** Ajoute un fichier de sous-titres local. */
    default void addExternalSubtitle(Uri localUri, String mimeType, String language, String playerUrl) {}

    void attachSurface(BaseVideoSurfaceView surface);
    void detachSurface();

    void play();
    void pause();
    void stop();
    void release();

    void seekTo(long positionMs);
    long getPositionMs();
    long getDurationMs();
    boolean isPlaying();

    /** Arrête la lecture courante et démarre {@code url}. */
    void stopAndPlay(String url);

    void playUrl(String url);

    List<TrackInfo> listAudioTracks();
    List<TrackInfo> listSubtitleTracks();
    void selectAudioTrack(String id);
    void selectSubtitleTrack(String id);
    void disableSubtitles();
    void disableAudio();
    void autoSelectAudio();
    void autoSelectSubtitles();

    void setVideoFitMode(VideoFitMode mode);

    VideoFitMode getVideoFitMode();

    int getAudioTrackCount();
    int getSubtitleTrackCount();

    CodecInfo getVideoCodecInfo();

    CodecInfo getAudioCodecInfo();
}
