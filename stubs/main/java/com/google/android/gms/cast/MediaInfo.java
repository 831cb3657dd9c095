/*
 * Stand-in for the Cast SDK's MediaInfo (Google's Cast SDK is served by no registry): the content URL, stream
 * type `d`, content type and metadata of a media item. The duration is -1 (unknown) and the other arguments
 * null in the code's only call; the stand-in keeps none of them.
 */
package com.google.android.gms.cast;

import castmedia.MediaMetadata;

public class MediaInfo {
    public final String url;
    public final int d;
    public final String contentType;
    public final MediaMetadata metadata;

    public MediaInfo(String url, int streamType, String contentType, MediaMetadata metadata, long durationMs,
            Object arg6, Object arg7, Object arg8, Object arg9, Object arg10, Object arg11, Object arg12, long arg13,
            Object arg14, Object arg15, Object arg16, Object arg17) {
        this.url = url;
        this.d = streamType;
        this.contentType = contentType;
        this.metadata = metadata;
    }
}
