/*
 * Immutable record of one stream's codec: a codec label and description, plus video size and frame
 * rate, and audio channel count and sample rate. Each property is a boxed type, so any of them can
 * be null.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

public class CodecInfo {
    public final String codec;
    public final String codecDesc;
    public final Integer width;
    public final Integer height;
    public final Float fps;
    public final Integer channels;
    public final Integer sampleRate;

    public CodecInfo(
        String codec,
        String codecDesc,
        Integer width,
        Integer height,
        Float fps,
        Integer channels,
        Integer sampleRate
    ) {
        this.codec = codec;
        this.codecDesc = codecDesc;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.channels = channels;
        this.sampleRate = sampleRate;
    }
}
