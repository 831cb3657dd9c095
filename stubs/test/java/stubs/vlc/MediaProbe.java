/*
 * Part of the stand-in for libVLC's native engine (see ShadowVlcMediaPlayer): what the engine's
 * demuxer learns when it opens a media. It reads the start of the media from a file: location or from
 * a server on this machine (the stand-in reads nothing from elsewhere) and knows one container,
 * RIFF/WAVE with PCM audio: one audio track and the length its data gives. Any other media opens
 * with no track and no known length, as a live stream does.
 */
package stubs.vlc;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.interfaces.IMedia;

final class MediaProbe {

    /** Enough for the headers of the media the stand-in knows. */
    private static final int HEADER_BYTES = 64 * 1024;
    private static final int TIMEOUT_MS = 5_000;
    /** The id libVLC gives the first elementary stream of a media. */
    private static final int FIRST_ES_ID = 0;

    /** The length of the media in ms (0 when unknown) and its tracks. */
    final long lengthMs;
    final List<IMedia.Track> tracks;

    private MediaProbe(long lengthMs, List<IMedia.Track> tracks) {
        this.lengthMs = lengthMs;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /** Opens the media at {@code mrl}; an IOException is the engine's "cannot open" error. */
    static MediaProbe open(String mrl) throws IOException {
        return parse(readHeader(mrl));
    }

    List<IMedia.Track> tracksOfType(int type) {
        List<IMedia.Track> out = new ArrayList<>();
        for (IMedia.Track track : tracks) {
            if (track.type == type) out.add(track);
        }
        return out;
    }

    private static byte[] readHeader(String mrl) throws IOException {
        Uri uri = Uri.parse(mrl);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("file")) {
            try (InputStream in = new FileInputStream(uri.getPath())) {
                return readUpTo(in, HEADER_BYTES);
            }
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            if (!InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                throw new IOException("the stand-in engine reads media on this machine only: " + mrl);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(mrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) throw new IOException("HTTP " + status + " for " + mrl);
                try (InputStream in = connection.getInputStream()) {
                    return readUpTo(in, HEADER_BYTES);
                }
            } finally {
                connection.disconnect();
            }
        }
        // libVLC also opens other schemes, such as rtsp or ftp; in this stub any scheme but file,
        // http and https fails to open.
        throw new IOException("no access module for " + mrl);
    }

    private static byte[] readUpTo(InputStream in, int max) throws IOException {
        byte[] buffer = new byte[max];
        int total = 0;
        int n;
        while (total < max && (n = in.read(buffer, total, max - total)) > 0) total += n;
        byte[] out = new byte[total];
        System.arraycopy(buffer, 0, out, 0, total);
        return out;
    }

    private static MediaProbe parse(byte[] header) {
        ByteBuffer in = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (header.length < 12 || !tag(header, 0).equals("RIFF") || !tag(header, 8).equals("WAVE")) {
            return new MediaProbe(0, new ArrayList<>());
        }
        int format = 0;
        int channels = 0;
        int rate = 0;
        int byteRate = 0;
        int bits = 0;
        long dataBytes = -1;
        int pos = 12;
        while (pos + 8 <= header.length && dataBytes < 0) {
            String id = tag(header, pos);
            long size = in.getInt(pos + 4) & 0xFFFFFFFFL;
            if (id.equals("fmt ") && pos + 24 <= header.length) {
                format = in.getShort(pos + 8) & 0xFFFF;
                channels = in.getShort(pos + 10) & 0xFFFF;
                rate = in.getInt(pos + 12);
                byteRate = in.getInt(pos + 16);
                bits = in.getShort(pos + 22) & 0xFFFF;
            } else if (id.equals("data")) {
                dataBytes = size;
            }
            // Chunks are padded to an even size.
            pos += 8 + (int) ((size + 1) & ~1L);
        }
        List<IMedia.Track> tracks = new ArrayList<>();
        if (channels <= 0 || rate <= 0) return new MediaProbe(0, tracks);
        // Format 3 is IEEE float; 8-bit PCM is unsigned.
        String codec = format == 3 ? "f" + bits + "l" : bits == 8 ? "u8  " : "s" + bits + "l";
        tracks.add(new IMedia.AudioTrack(codec, codec, fourcc(codec), FIRST_ES_ID, 0, 0, byteRate * 8,
                null, null, channels, rate));
        long lengthMs = dataBytes > 0 && byteRate > 0 ? dataBytes * 1000L / byteRate : 0;
        return new MediaProbe(lengthMs, tracks);
    }

    private static String tag(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }

    /** libVLC's fourcc: the first character in the low byte. */
    private static int fourcc(String code) {
        byte[] b = code.getBytes(StandardCharsets.US_ASCII);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }
}
