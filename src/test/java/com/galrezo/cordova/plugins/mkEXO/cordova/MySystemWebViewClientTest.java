package com.galrezo.cordova.plugins.mkEXO.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.DohServer;

@RunWith(RobolectricTestRunner.class)
public class MySystemWebViewClientTest {

    private static final String HOST = "portal.iptv.test";
    private static final byte[] JSON = "[{\"category_id\":\"1\",\"category_name\":\"News\"}]"
            .getBytes(StandardCharsets.UTF_8);

    private DohServer doh;
    private HttpServer upstream;
    private int port;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The upstream handler runs on the HTTP server's thread, so the hit count and the last
     * User-Agent are held in atomics that the test thread reads.
     */
    private final AtomicReference<String> userAgent = new AtomicReference<>();
    private Context context;
    private MySystemWebViewClient client;

    @Before
    public void setUp() throws Exception {
        doh = new DohServer(Map.of(HOST, List.of("127.0.0.1")), 60);
        System.setProperty(DohDns.PROPRIETE_POINT_LOCAL, doh.start());
        DohDns.setActif(true);
        DohDns.viderCache();

        // Port 0 binds a free port, which is read back below and put into each request URL.
        upstream = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        upstream.createContext("/", ex -> {
            hits.incrementAndGet();
            userAgent.set(ex.getRequestHeaders().getFirst("User-Agent"));
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // Sends a fixed-length body of exactly the JSON bytes.
            ex.sendResponseHeaders(200, JSON.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(JSON);
            }
        });
        upstream.start();
        port = upstream.getAddress().getPort();

        context = RuntimeEnvironment.getApplication();
        client = new MySystemWebViewClient(new SystemWebViewEngine(context, new CordovaPreferences()));
    }

    @After
    public void tearDown() {
        System.clearProperty(DohDns.PROPRIETE_POINT_LOCAL);
        DohDns.setActif(true);
        DohDns.viderCache();
        upstream.stop(0);
        doh.close();
    }

    @Test
    public void playerApiGetIsFetchedThroughDoh() throws Exception {
        // The URL uses HOST with the upstream's port, so it can reach the upstream only through
        // the DoH mapping.
        String url = "http://" + HOST + ":" + port + "/player_api.php?username=u&password=p&action=get_live_categories";
        WebResourceResponse r = client.shouldInterceptRequest(null, request(url, "GET"));

        assertNotNull(r);
        assertEquals(200, r.getStatusCode());
        // The upstream's Content-Type "application/json; charset=UTF-8" must come back split into
        // mime type "application/json" and encoding "utf-8".
        assertEquals("application/json", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertArrayEquals(JSON, r.getData().readAllBytes());
        // The User-Agent from the page's request headers must be passed on to the upstream.
        assertEquals("PageAgent/1", userAgent.get());
        // DoH must have been asked exactly once, for HOST only.
        assertEquals(List.of(HOST), doh.asked());
    }

    @Test
    public void otherRequestsAreLeftToCordova() throws Exception {
        // the app's own page: served by Cordova's asset loader, not fetched
        WebResourceResponse page = client.shouldInterceptRequest(null, request("https://localhost/index.html", "GET"));
        // This response must be non-null and match the packaged www/index.html byte for byte.
        assertNotNull(page);
        try (InputStream asset = context.getAssets().open("www/index.html")) {
            assertArrayEquals(asset.readAllBytes(), page.getData().readAllBytes());
        }

        String api = "http://" + HOST + ":" + port + "/player_api.php?username=u";
        // not a GET
        assertNull(client.shouldInterceptRequest(null, request(api, "POST")));
        // DoH off
        DohDns.setActif(false);
        assertNull(client.shouldInterceptRequest(null, request(api, "GET")));

        // Zero hits and zero queries show that none of these requests touched the network.
        assertEquals(0, hits.get());
        assertEquals(0, doh.queries());
    }

    /**
     * A minimal request holding only a URL and a method, always with the same two headers,
     * User-Agent and Accept-Encoding.
     */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                return Map.of("User-Agent", "PageAgent/1", "Accept-Encoding", "gzip");
            }
        };
    }
}
