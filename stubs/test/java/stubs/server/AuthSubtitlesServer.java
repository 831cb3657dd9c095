/* Stand-in for the sign-in and subtitles server behind auth.AuthService (no such server can be had here):
 * a small HTTP server on 127.0.0.1 (port chosen by the system) that checks the user names and passwords
 * of its data folder, issues, refreshes and revokes tokens, searches the subtitle index of the data folder
 * and serves its subtitle files, counting each user's downloads against a daily quota.
 *
 * Data folder: users.json   {"name": {"password": "...", "downloadsPerDay": 20}, ...}
 *              subtitles.json [{"fileId": 1, "file": "a.srt", "language": "en", "release": "...",
 *                               "title": "...", "tmdbId": "603", "season": "1", "episode": "2",
 *                               "downloads": 10}, ...]
 *              and the files that subtitles.json names.
 * Paths: POST /oauth/token (form; grant_type password or refresh_token), POST /oauth/revoke (form),
 *        POST /api/v1/login, GET /api/v1/subtitles, POST /api/v1/download (JSON, subtitles account),
 *        GET /api/v1/subtitles/search (app session token), GET /files/{one-time key}.
 * Usage: AuthSubtitlesServer s = new AuthSubtitlesServer(dataDir, 3600).start(); s.baseUrl(); s.stop(); */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes every request through one synchronized handler that dispatches on method and path, so the
 * token, key and quota maps are touched by one request at a time. A password grant or a refresh
 * grant issues a fresh access and refresh pair that share one Grant; a refresh token is spent when
 * used, and revoking it drops the access tokens of the same user and device. The subtitles account
 * keeps its own tokens: a download checks the quota, counts the download under the user and
 * today's date, and hands out a random key that the files path serves once. users.json and
 * subtitles.json are read again on each request that needs them, so edits to the data folder apply
 * without a restart, while all tokens and counts live only in memory.
 */
public final class AuthSubtitlesServer {

    /** What a token stands for. */
    private static final class Grant {
        final String user, device, appKey;
        final long expiresAt;
        Grant(String user, String device, String appKey, long expiresAt) {
            this.user = user; this.device = device; this.appKey = appKey; this.expiresAt = expiresAt;
        }
    }

    private final Path dataDir;
    private final long tokenSeconds;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, String> subtitleTokens = new HashMap<>();   // token -> user
    private final Map<String, Integer> downloadKeys = new HashMap<>();    // one-time key -> fileId
    private final Map<String, Integer> downloadsToday = new HashMap<>();  // user|date -> count
    private HttpServer server;

    public AuthSubtitlesServer(Path dataDir, long tokenSeconds) {
        this.dataDir = dataDir;
        this.tokenSeconds = tokenSeconds;
    }

    public AuthSubtitlesServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(method) && path.equals("/oauth/token")) token(ex, parseForm(body(ex)));
            else if ("POST".equals(method) && path.equals("/oauth/revoke")) revoke(ex, parseForm(body(ex)));
            else if ("POST".equals(method) && path.equals("/api/v1/login")) subtitlesLogin(ex, new JSONObject(body(ex)));
            else if ("GET".equals(method) && path.equals("/api/v1/subtitles")) subtitlesSearch(ex, query);
            else if ("POST".equals(method) && path.equals("/api/v1/download")) download(ex, new JSONObject(body(ex)));
            else if ("GET".equals(method) && path.equals("/api/v1/subtitles/search")) serviceSearch(ex, query);
            else if ("GET".equals(method) && path.startsWith("/files/")) file(ex, path.substring("/files/".length()));
            else send(ex, 404, new JSONObject().put("error", "not_found"));
        } catch (JSONException badJson) {
            send(ex, 400, "{\"error\":\"bad_json\"}");
        }
    }

    /* ---------------- app session (OAuth 2) ---------------- */

    private void token(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        String grant = form.getOrDefault("grant_type", "");
        String device = form.getOrDefault("device_id", "");
        String appKey = form.getOrDefault("app_key", "");
        String user;
        if (grant.equals("password")) {
            user = form.getOrDefault("username", "");
            if (!passwordMatches(user, form.getOrDefault("password", ""))) {
                send(ex, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
        } else if (grant.equals("refresh_token")) {
            Grant old = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            // A refresh token is bound to the device and app key it was issued to.
            if (old == null || !old.device.equals(device) || !old.appKey.equals(appKey)) {
                send(ex, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
            refreshTokens.remove(form.get("refresh_token"));
            user = old.user;
        } else {
            send(ex, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        Grant g = new Grant(user, device, appKey, System.currentTimeMillis() + tokenSeconds * 1000L);
        String access = newToken(), refresh = newToken();
        accessTokens.put(access, g);
        refreshTokens.put(refresh, g);
        send(ex, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", tokenSeconds));
    }

    private void revoke(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        Grant g = refreshTokens.remove(form.getOrDefault("token", ""));
        if (g != null) accessTokens.values().removeIf(a -> a.user.equals(g.user) && a.device.equals(g.device));
        // RFC 7009: an unknown token is answered 200 as well.
        send(ex, 200, "{}");
    }

    private Grant bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        Grant g = accessTokens.get(h.substring(7).trim());
        return g != null && g.expiresAt > System.currentTimeMillis() ? g : null;
    }

    private void serviceSearch(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        if (bearer(ex) == null) {
            send(ex, 401, new JSONObject().put("ok", false).put("error", "UNAUTHENTICATED"));
            return;
        }
        JSONArray items = new JSONArray();
        for (JSONObject s : search(q.get("query"), q.get("languages"), q.get("tmdbId"), q.get("season"), q.get("episode"))) {
            items.put(new JSONObject().put("language", s.optString("language")).put("release", s.optString("release"))
                    .put("title", s.optString("title")).put("downloads", s.optInt("downloads"))
                    .put("fileId", s.optInt("fileId")));
        }
        send(ex, 200, new JSONObject().put("ok", true).put("items", items));
    }

    /* ---------------- subtitles account ---------------- */

    private void subtitlesLogin(HttpExchange ex, JSONObject body) throws IOException, JSONException {
        String user = body.optString("username", "");
        if (!passwordMatches(user, body.optString("password", ""))) {
            send(ex, 401, new JSONObject().put("message", "Invalid username/password"));
            return;
        }
        String token = newToken();
        subtitleTokens.put(token, user);
        send(ex, 200, new JSONObject().put("token", token));
    }

    private void subtitlesSearch(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject s : search(q.get("query"), q.get("languages"), q.get("tmdb_id"), q.get("season_number"), q.get("episode_number"))) {
            data.put(new JSONObject().put("attributes", new JSONObject()
                    .put("language", s.optString("language"))
                    .put("release", s.optString("release"))
                    .put("download_count", s.optInt("downloads"))
                    .put("feature_details", new JSONObject().put("title", s.optString("title")))
                    .put("files", new JSONArray().put(new JSONObject().put("file_id", s.optInt("fileId"))))));
        }
        send(ex, 200, new JSONObject().put("data", data));
    }

    private void download(HttpExchange ex, JSONObject body) throws IOException, JSONException {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String user = h != null && h.startsWith("Bearer ") ? subtitleTokens.get(h.substring(7).trim()) : null;
        if (user == null) {
            send(ex, 401, new JSONObject().put("message", "You must be logged in"));
            return;
        }
        int fileId = body.optInt("file_id", 0);
        if (entry(fileId) == null) {
            send(ex, 404, new JSONObject().put("message", "file not found"));
            return;
        }
        int left = remaining(user);
        if (left <= 0) {
            send(ex, 406, new JSONObject().put("message", "daily quota reached").put("remaining", 0));
            return;
        }
        downloadsToday.merge(user + "|" + LocalDate.now(), 1, Integer::sum);
        String key = newToken();
        downloadKeys.put(key, fileId);
        send(ex, 200, new JSONObject().put("link", baseUrl() + "/files/" + key).put("remaining", left - 1));
    }

    private void file(HttpExchange ex, String key) throws IOException, JSONException {
        Integer fileId = downloadKeys.remove(key);   // each link serves once
        JSONObject e = fileId == null ? null : entry(fileId);
        if (e == null) {
            send(ex, 404, new JSONObject().put("message", "link expired"));
            return;
        }
        byte[] content = Files.readAllBytes(dataDir.resolve(e.getString("file")));
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, content.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(content);
        }
    }

    /* ---------------- data folder ---------------- */

    private boolean passwordMatches(String user, String password) throws IOException, JSONException {
        JSONObject u = users().optJSONObject(user);
        return u != null && !password.isEmpty() && password.equals(u.optString("password", null));
    }

    private int remaining(String user) throws IOException, JSONException {
        JSONObject u = users().optJSONObject(user);
        int perDay = u != null ? u.optInt("downloadsPerDay", 20) : 0;
        return perDay - downloadsToday.getOrDefault(user + "|" + LocalDate.now(), 0);
    }

    private JSONObject users() throws IOException, JSONException {
        return new JSONObject(Files.readString(dataDir.resolve("users.json")));
    }

    private JSONArray index() throws IOException, JSONException {
        return new JSONArray(Files.readString(dataDir.resolve("subtitles.json")));
    }

    private JSONObject entry(int fileId) throws IOException, JSONException {
        JSONArray all = index();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("fileId") == fileId) return all.getJSONObject(i);
        }
        return null;
    }

    /** Entries whose title or release holds every word of the query, in the languages asked, best downloaded first. */
    private java.util.List<JSONObject> search(String query, String languages, String tmdbId, String season, String episode)
            throws IOException, JSONException {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        String[] words = query == null || query.trim().isEmpty() ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        String langs = languages == null ? "" : "," + languages.toLowerCase(Locale.ROOT) + ",";
        if (words.length == 0 && isBlank(tmdbId)) return found;
        JSONArray all = index();
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            String text = (s.optString("title") + " " + s.optString("release")).toLowerCase(Locale.ROOT);
            boolean ok = true;
            for (String w : words) ok &= text.contains(w);
            if (!langs.isEmpty()) ok &= langs.contains("," + s.optString("language").toLowerCase(Locale.ROOT) + ",");
            if (!isBlank(tmdbId)) ok &= tmdbId.equals(s.optString("tmdbId"));
            if (!isBlank(season)) ok &= season.equals(s.optString("season"));
            if (!isBlank(episode)) ok &= episode.equals(s.optString("episode"));
            if (ok) found.add(s);
        }
        found.sort((a, b) -> Integer.compare(b.optInt("downloads"), a.optInt("downloads")));
        return found;
    }

    /* ---------------- HTTP helpers ---------------- */

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
