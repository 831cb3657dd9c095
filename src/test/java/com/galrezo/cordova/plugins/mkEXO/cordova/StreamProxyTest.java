/*
 * An HttpServer on loopback plays the media origin, and a DohServer maps HOST to it, so the relay
 * can reach the origin only through DoH resolution. StreamProxy.proxifier turns an upstream URL
 * into a loopback relay URL. Reply then makes one raw HTTP exchange with that URL, which lets the
 * tests check status, headers and the exact bytes. The tests cover relaying media, rewriting
 * redirects and playlist URIs, HEAD length after rewriting, and the relay's 404, 405 and 502
 * answers. The serve() handler counts every upstream hit, so the refused cases can prove they
 * never reached the origin.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.DohServer;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {

    private static final String HOST = "cdn.stream.test";
    /**
     * 300,000 bytes filled from a Random seeded with 7, so the clip is the same on every run and
     * can be compared byte for byte.
     */
    private static final byte[] CLIP = new byte[300_000];
    /**
     * The %d takes the upstream port at serve time. The playlist holds a relative key URI inside
     * an attribute, a relative segment, and an absolute segment with a query, which covers all
     * three rewrite cases.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1\n"
            + "#EXTINF:4.0,\n"
            + "seg1.ts\n"
            + "#EXTINF:4.0,\n"
            + "http://" + HOST + ":%d/abs/seg2.ts?t=1\n";

    static {
        new Random(7).nextBytes(CLIP);
    }

    private DohServer doh;
    private HttpServer upstream;
    private int port;
    private final AtomicInteger upstreamHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        doh = new DohServer(Map.of(HOST, List.of("127.0.0.1")), 60);
        System.setProperty(DohDns.PROPRIETE_POINT_LOCAL, doh.start());
        DohDns.setActif(true);
        DohDns.viderCache();

        upstream = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        upstream.createContext("/", this::serve);
        upstream.start();
        port = upstream.getAddress().getPort();
    }

    @After
    public void tearDown() {
        System.clearProperty(DohDns.PROPRIETE_POINT_LOCAL);
        DohDns.viderCache();
        upstream.stop(0);
        doh.close();
    }

    private void serve(HttpExchange ex) throws IOException {
        upstreamHits.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.equals("/media/clip.mp4")) {
            body = CLIP;
            type = "video/mp4";
        } else if (path.equals("/live/index.m3u8")) {
            // Locale.ROOT keeps the port digits free of locale formatting.
            body = String.format(Locale.ROOT, PLAYLIST, port).getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.apple.mpegurl";
        } else if (path.equals("/old/clip")) {
            ex.getResponseHeaders().set("Location", "/media/clip.mp4");
            // A length of -1 sends the 302 with no body, and the Location it carries is relative.
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // A HEAD answer puts the length in Content-Length by hand and sends no body.
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private String upstreamUrl(String path) {
        return "http://" + HOST + ":" + port + path;
    }

    @Test
    public void relaysMediaGetResolvedThroughDoh() throws Exception {
        String local = StreamProxy.proxifier(upstreamUrl("/media/clip.mp4"));
        // The relay URL must be on loopback and end with /h/ followed by the upstream authority
        // and path.
        assertTrue(local, local.startsWith("http://127.0.0.1:"));
        assertTrue(local, local.endsWith("/h/" + HOST + ":" + port + "/media/clip.mp4"));

        Reply r = Reply.of(local, "GET");
        assertEquals(200, r.code);
        assertEquals("video/mp4", r.headers.get("content-type"));
        // The relayed length must match the clip, all 300000 bytes.
        assertEquals(String.valueOf(CLIP.length), r.headers.get("content-length"));
        assertArrayEquals(CLIP, r.body);
        // Checked with contains because other lookups of the same host may also be recorded.
        assertTrue(doh.asked().contains(HOST));
    }

    @Test
    public void redirectIsRewrittenToRelayForm() throws Exception {
        Reply r = Reply.of(StreamProxy.proxifier(upstreamUrl("/old/clip")), "GET");
        assertEquals(302, r.code);
        // The relative Location "/media/clip.mp4" must be resolved against the upstream and turned
        // into the same relay URL that proxifier gives for the absolute form.
        assertEquals(StreamProxy.proxifier(upstreamUrl("/media/clip.mp4")), r.headers.get("location"));
    }

    @Test
    public void playlistUriLinesAreRewritten() throws Exception {
        Reply r = Reply.of(StreamProxy.proxifier(upstreamUrl("/live/index.m3u8")), "GET");
        assertEquals(200, r.code);
        // Relative URIs resolve against the playlist's /live/ directory, the absolute segment
        // keeps its own path and query, and tag lines without URIs stay unchanged.
        String expected = "#EXTM3U\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + StreamProxy.proxifier(upstreamUrl("/live/key.bin")) + "\",IV=0x1\n"
                + "#EXTINF:4.0,\n"
                + StreamProxy.proxifier(upstreamUrl("/live/seg1.ts")) + "\n"
                + "#EXTINF:4.0,\n"
                + StreamProxy.proxifier(upstreamUrl("/abs/seg2.ts?t=1")) + "\n";
        assertEquals(expected, new String(r.body, StandardCharsets.UTF_8));
        // Content-Length must match the rewritten body, not the upstream's shorter original.
        assertEquals(String.valueOf(r.body.length), r.headers.get("content-length"));
    }

    @Test
    public void headOnPlaylistGivesTheRewrittenLength() throws Exception {
        String local = StreamProxy.proxifier(upstreamUrl("/live/index.m3u8"));
        Reply get = Reply.of(local, "GET");
        Reply head = Reply.of(local, "HEAD");
        assertEquals(200, head.code);
        // HEAD must report the rewritten GET length while sending no body.
        assertEquals(String.valueOf(get.body.length), head.headers.get("content-length"));
        assertEquals(0, head.body.length);
    }

    @Test
    public void badTokenIsNotFound() throws Exception {
        URI local = URI.create(StreamProxy.proxifier(upstreamUrl("/media/clip.mp4")));
        // Keeps the relay's real port and the /h/ path, but puts an arbitrary segment in place of
        // the one proxifier produced.
        String bad = "http://127.0.0.1:" + local.getPort() + "/00112233445566778899/h/" + HOST + ":" + port + "/media/clip.mp4";
        assertEquals(404, Reply.of(bad, "GET").code);
        // Zero upstream hits shows the bad URL was refused before anything was forwarded.
        assertEquals(0, upstreamHits.get());
    }

    @Test
    public void postIsNotAllowed() throws Exception {
        Reply r = Reply.of(StreamProxy.proxifier(upstreamUrl("/media/clip.mp4")), "POST");
        assertEquals(405, r.code);
        // The relay must answer 405 without forwarding the POST.
        assertEquals(0, upstreamHits.get());
    }

    @Test
    public void unreachableUpstreamGetsBadGateway() throws Exception {
        int closed;
        // Binds a free port and closes it at once, so nothing is likely listening there when the
        // relay tries to connect.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        // HOST still resolves through DoH, so the failure comes from the connection, which the
        // relay must turn into 502.
        Reply r = Reply.of(StreamProxy.proxifier("http://" + HOST + ":" + closed + "/media/clip.mp4"), "GET");
        assertEquals(502, r.code);
    }

    /** One raw HTTP/1.1 exchange with the relay (it closes after each response). */
    static final class Reply {
        int code;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;

        static Reply of(String url, String method) throws IOException {
            URI u = URI.create(url);
            // Keeps the raw path and query so that encoded characters reach the relay as they are.
            String target = u.getRawPath() + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
            try (Socket s = new Socket(u.getHost(), u.getPort())) {
                // A 20-second read timeout makes a stuck relay fail the test instead of hanging
                // it.
                s.setSoTimeout(20_000);
                OutputStream out = s.getOutputStream();
                // A POST carries a two-byte "{}" body. Every other method adds only the "\r\n"
                // that ends the header block after the Host line.
                String extra = method.equals("POST") ? "Content-Length: 2\r\n\r\n{}" : "\r\n";
                out.write((method + " " + target + " HTTP/1.1\r\nHost: " + u.getAuthority() + "\r\n" + extra)
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                // Reads until the relay closes the socket and does no chunk decoding, so it
                // depends on the relay closing after each response.
                in.transferTo(all);
                return parse(all.toByteArray());
            }
        }

        private static Reply parse(byte[] raw) {
            Reply r = new Reply();
            int end = -1;
            // Finds the first CRLF CRLF, and the i + 3 bound keeps all four reads in range.
            for (int i = 0; i + 3 < raw.length; i++) {
                if (raw[i] == '\r' && raw[i + 1] == '\n' && raw[i + 2] == '\r' && raw[i + 3] == '\n') {
                    end = i;
                    break;
                }
            }
            if (end < 0) {
                // No header separator means the relay's reply had no status line or header block,
                // so code is set to -1 and the raw bytes are kept as the body.
                r.code = -1; // no status line / header block at all
                r.body = raw;
                return r;
            }
            String[] lines = new String(raw, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
            // Takes the second space-separated token, so "HTTP/1.1 302 Found" gives 302.
            r.code = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                // Names are lower-cased so tests can look up "content-length" and others
                // regardless of the relay's spelling. A repeated header keeps only its last value.
                r.headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
            }
            // The body starts just after the four separator bytes.
            r.body = java.util.Arrays.copyOfRange(raw, end + 4, raw.length);
            return r;
        }
    }
}
