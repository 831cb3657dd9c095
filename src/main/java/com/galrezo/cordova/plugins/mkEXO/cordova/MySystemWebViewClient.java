/*
 * Keeps the Cordova WebView running when its renderer process dies, and routes some page requests
 * through a shared OkHttp client that resolves names with DohDns. When the renderer is lost, the
 * static Plugin.player is closed and cleared, the WebView is detached and destroyed, and the app
 * is relaunched from its launch intent. For interception, GET requests over http or https whose
 * URL contains "player_api" are replayed through the client while DohDns.estActif() is true. The
 * client copies the WebView's headers, reads the whole body, and rebuilds a WebResourceResponse
 * with CORS headers. Any failure hands the request back to the default WebView loading.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import okhttp3.Request;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galrezo.cordova.plugins.mkEXO.Plugin;
import com.galrezo.cordova.plugins.mkEXO.mkPlayer;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MySystemWebViewClient extends SystemWebViewClient {

    private static final String TAG     = "MySystemWebViewClient";
    private static final String CIBLE   = "player_api";
    /**
     * Volatile so that a thread reading a non-null value sees a fully built client; one instance
     * is shared by every WebView client.
     */
    private static volatile OkHttpClient client;

    public MySystemWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    /** Client singleton : résolution DNS via DohDns. */
    private static OkHttpClient client() {
        // The fast path reads the field once into a local. The second null check inside the lock
        // stops two racing threads from each building a client.
        OkHttpClient local = client;
        if (local == null) {
            synchronized (MySystemWebViewClient.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.dns(new DohDns());
                    builder.connectTimeout(15L, TimeUnit.SECONDS);
                    builder.readTimeout(30L, TimeUnit.SECONDS);
                    builder.retryOnConnectionFailure(true);
                    builder.followRedirects(true);
                    client = builder.build();
                }
                local = client;
            }
        }
        return local;
    }

    /**
     * Unwraps nested ContextWrappers until an Activity is found. Returns null for a null context
     * or when the chain ends without one.
     */
    private static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }

            current = ((ContextWrapper) current).getBaseContext();
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A null detail counts as not crashed, so it takes the memory-kill message.
        boolean crashed = detail != null && detail.didCrash();
        LOG.e(TAG, crashed
                ? "Le moteur de rendu a planté — relance de l'application."
                : "Le système a tué le moteur de rendu (mémoire) — relance de l'application.");

        Activity activity = findActivity((view != null) ? view.getContext() : null);

        // The player is released before the view is torn down. The Throwable is swallowed so a
        // failing close cannot stop the restart.
        try {
            mkPlayer player = Plugin.player;
            if (player != null) {
                player.close();
                Plugin.player = null;
            }
        } catch (Throwable ignored) {
        }

        // The WebView is removed from its parent before destroy(), since a destroyed WebView must
        // not stay attached to the layout.
        if (view != null) {
            try {
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                view.destroy();
            } catch (Throwable ignored) {
            }
        }

        // finish() runs even when no launch intent exists, so the dead screen is always closed
        // unless an exception occurs first.
        if (activity != null && !activity.isFinishing()) {
            try {
                Intent intent = activity
                        .getPackageManager()
                        .getLaunchIntentForPackage(activity.getPackageName());

                if (intent != null) {
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );
                    activity.startActivity(intent);
                }

                activity.finish();
            } catch (Throwable e) {
                LOG.w(TAG, "Relance impossible après la perte du moteur de rendu", e);
            }
        }

        // Returning true tells the WebView the loss was handled, so the system does not kill the
        // app process.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Each filter below returns the default handling. Requests are taken over only when DohDns
        // is active, the request is a GET, the URL contains "player_api" in any case, and the
        // scheme is http or https.
        if (request == null || !DohDns.estActif()) {
            return super.shouldInterceptRequest(view, request);
        }

        String url = (request.getUrl() != null) ? request.getUrl().toString() : null;
        String method = request.getMethod();

        if (url == null || !"GET".equalsIgnoreCase(method)) {
            return super.shouldInterceptRequest(view, request);
        }

        if (!url.toLowerCase(Locale.ROOT).contains(CIBLE)) {
            return super.shouldInterceptRequest(view, request);
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return super.shouldInterceptRequest(view, request);
        }

        try {
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            reqBuilder.method("GET", null);

            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    String name = header.getKey();
                    if (name == null) {
                        continue;
                    }

                    String l = name.toLowerCase(Locale.ROOT);
                    // These headers are left for OkHttp to set. If OkHttp adds Accept-Encoding
                    // itself, it also decodes gzip bodies, so data arrives already decompressed.
                    if ("host".equals(l) || "accept-encoding".equals(l) ||
                        "connection".equals(l) || "content-length".equals(l)) {
                        continue;
                    }

                    // A null header value is sent as an empty string rather than dropped.
                    reqBuilder.header(name, (header.getValue() != null) ? header.getValue() : "");
                }
            }

            // This is a blocking call. WebView invokes shouldInterceptRequest off the UI thread.
            Response response = client().newCall(reqBuilder.build()).execute();

            ResponseBody body = response.body();
            if (body == null) {
                response.close();
                return super.shouldInterceptRequest(view, request);
            }

            // The full body is buffered so the response can be closed before the stream is handed
            // to the WebView.
            byte[] data = body.bytes();

            String contentType = response.headers().get("Content-Type");
            String mime = (contentType != null) ? contentType : "application/json";
            String charset = "utf-8";
            // Example: "application/json; charset=ISO-8859-1" gives i=16, charset "iso-8859-1" and
            // mime "application/json". A parameter other than charset falls back to utf-8. With no
            // header at all, the result is application/json with utf-8.
            int i = mime.indexOf(';');

            if (i > 0) {
                charset = mime.substring(i + 1).toLowerCase(Locale.ROOT);
                int c = charset.indexOf("charset=");
                if (c >= 0) {
                    charset = charset.substring(c + 8).trim().replace("\"", "");
                } else {
                    charset = "utf-8";
                }
                mime = mime.substring(0, i).trim();
            }

            // Upstream response headers are not forwarded; only these CORS headers reach the page.
            Map<String, String> responseHeaders = new HashMap<>();
            responseHeaders.put("Access-Control-Allow-Origin", "*");
            responseHeaders.put("Access-Control-Allow-Headers", "*");
            responseHeaders.put("Access-Control-Allow-Methods", "GET, OPTIONS");

            // HTTP/2 responses carry an empty message, and WebResourceResponse rejects an empty
            // reason phrase, so "OK" is used instead.
            String reason = (response.message() != null && !response.message().trim().isEmpty()) ? response.message() : "OK";
            int code = response.code();

            response.close();

            return new WebResourceResponse(mime, charset, code, reason, responseHeaders, new ByteArrayInputStream(data));
        } catch (Throwable t) {
            LOG.w(TAG, "Interception DNS impossible pour " + url + " — requete rendue au WebView", t);
            return super.shouldInterceptRequest(view, request);
        }
    }
}
