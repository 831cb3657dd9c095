/*
 * Maps a stream's codecs string or, failing that, its MIME type to a short "audio/…" or "video/…"
 * label. Each public method takes the first comma-separated codec token and matches it against
 * known prefixes; an unknown token keeps its part before the first dot. With no usable token, the
 * lowercased MIME type is matched by substring in a fixed order, and otherwise the part after its
 * slash is reused. The class is stateless and cannot be instantiated.
 */
package com.galrezo.cordova.plugins.mkEXO.player.utils;

public final class CodecNames {
    private CodecNames() {}

    /** codecs / mimeType -> nom court "audio/aac" / "audio/mp3" */
    public static String audioFromMedia3(String codecs, String mimeType) {
        // 1) Essayer depuis "codecs" (ex: "mp4a.40.2,ec-3")
        String codec = firstCodecToken(codecs);
        // A null result means the codecs string was null, blank or had an empty first token, so
        // only the MIME type is left to decide.
        if (codec != null) {
            String c = codec.toLowerCase();
            // Lowercasing above lets "MP4A.6B" match too. For example, "mp4a.40.2" gives
            // "audio/aac" and "mp4a.69" gives "audio/mp3".
            if (c.startsWith("mp4a"))     return isMp3Mp4a(c) ? "audio/mp3" : "audio/aac";
            if (c.startsWith("ec-3") || c.startsWith("eac3")) return "audio/eac3";
            if (c.startsWith("ac-3") || c.startsWith("ac3"))  return "audio/ac3";
            if (c.startsWith("opus"))    return "audio/opus";
            if (c.startsWith("vorbis"))  return "audio/vorbis";
            if (c.startsWith("flac"))    return "audio/flac";
            if (c.startsWith("alac"))    return "audio/alac";
            if (c.startsWith("dts"))     return "audio/dts";

            // fallback générique
            int dot = c.indexOf('.');
            // For example, "mha1.x" becomes "audio/mha1" and a dotless token such as "lpcm"
            // becomes "audio/lpcm".
            return "audio/" + (dot > 0 ? c.substring(0, dot) : c);
        }

        // 2) Sinon, fallback sur mimeType
        String m = safeLower(mimeType);
        // Reached only when there is no usable codec token and no MIME type.
        if (m == null)                 return "audio/none";
        if (m.contains("mp4a") || m.contains("aac"))     return "audio/aac";
        if (m.contains("eac3") || m.contains("ec-3"))    return "audio/eac3";
        // This check must come after the eac3 one, because "audio/eac3" also contains "ac3".
        if (m.contains("ac3")  || m.contains("ac-3"))    return "audio/ac3";
        // This runs after the aac check, so "audio/mp4a-latm" still gives "audio/aac".
        if (m.contains("mpeg"))        return "audio/mp3"; // audio/mpeg => mp3
        if (m.contains("opus"))        return "audio/opus";
        if (m.contains("vorbis"))      return "audio/vorbis";
        if (m.contains("flac"))        return "audio/flac";
        if (m.contains("alac"))        return "audio/alac";
        if (m.contains("dts"))         return "audio/dts";

        // A mimeType that already carries its prefix keeps it once: "audio/raw" stays "audio/raw".
        return "audio/" + m.substring(m.indexOf('/') + 1);
    }

    /** codecs / mimeType -> nom court "video/avc", "video/hevc", ... */
    public static String videoFromMedia3(String codecs, String mimeType) {
        String codec = firstCodecToken(codecs);
        if (codec != null) {
            String c = codec.toLowerCase();
            if (c.startsWith("avc1") || c.startsWith("avc3"))  return "video/avc";
            if (c.startsWith("hvc1") || c.startsWith("hev1") || c.startsWith("hevc")) return "video/hevc";
            if (c.startsWith("vp09") || c.startsWith("vp9"))   return "video/vp9";
            if (c.startsWith("av01"))  return "video/av1";
            if (c.startsWith("mp4v"))  return "video/mpeg4";
            if (c.startsWith("dva1") || c.startsWith("dvav") || c.startsWith("dvh1") || c.startsWith("dvhe"))
                return "video/dolby-vision";

            // For example, "vp8.0" becomes "video/vp8".
            int dot = c.indexOf('.');
            return "video/" + (dot > 0 ? c.substring(0, dot) : c);
        }

        String m = safeLower(mimeType);
        if (m == null)                 return "video/none";
        // Unlike most checks here, this one needs the full "video/avc" substring, so a bare "avc"
        // falls through to the generic tail.
        if (m.contains("video/avc"))   return "video/avc";
        if (m.contains("video/hevc"))  return "video/hevc";
        if (m.contains("vp9"))         return "video/vp9";
        if (m.contains("av01") || m.contains("av1")) return "video/av1";
        // This matches types such as "video/mp4v-es".
        if (m.contains("mp4v"))        return "video/mpeg4";

        // As with audio, a prefix the mimeType already has is not doubled.
        return "video/" + m.substring(m.indexOf('/') + 1);
    }

    // ---------- helpers ----------
    private static String firstCodecToken(String codecs) {
        if (codecs == null) return null;
        String s = codecs.trim();
        if (s.isEmpty()) return null;
        int c = s.indexOf(',');
        // For example, " mp4a.40.2 , ec-3" yields "mp4a.40.2". Only the first entry is ever used.
        String first = (c > 0 ? s.substring(0, c) : s).trim();
        return first.isEmpty() ? null : first;
    }

    private static String safeLower(String s) {
        return (s == null) ? null : s.trim().toLowerCase();
    }

    /**
     * Its callers pass a lowercased token, which is why only lowercase forms are tested here.
     */
    private static boolean isMp3Mp4a(String codecLower) {
        // mp4a.69 / mp4a.6b => MP3 porté en MP4
        return codecLower.startsWith("mp4a.69") || codecLower.startsWith("mp4a.6b");
    }
}
