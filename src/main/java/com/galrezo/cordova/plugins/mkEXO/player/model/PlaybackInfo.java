/*
 * Immutable snapshot of what is being played: the duration, the video size, one CodecInfo each for
 * video and audio, and the lists of audio and subtitle tracks.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

public class PlaybackInfo {

    public final long durationMs;
    /**
     * Unlike the CodecInfo fields, the size and the duration are primitives, so they cannot be
     * null and always hold a number.
     */
    public final int videoWidth;
    public final int videoHeight;

    public final CodecInfo videoCodec;
    public final CodecInfo audioCodec;

    /**
     * The constructor stores the caller's list reference as given; final fixes only the reference,
     * so the list's contents can still change.
     */
    public final java.util.List<com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo> audioTracks;
    public final java.util.List<com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo> subtitleTracks;

    public PlaybackInfo(
        long durationMs,
        int videoWidth,
        int videoHeight,
        CodecInfo videoCodec,
        CodecInfo audioCodec,
        java.util.List<com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo> audioTracks,
        java.util.List<com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo> subtitleTracks
    ) {
        this.durationMs = durationMs;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.audioTracks = audioTracks;
        this.subtitleTracks = subtitleTracks;
    }
}
