package com.galrezo.cordova.plugins.mkEXO.cordova;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Permet de résoudre en IP un nom d'hôte via plusieurs fournisseurs DoH
 * (Google, CleanBrowsing, Quad9, Cloudflare).</p>
 *
 * <p>Ajout d’un cache en mémoire qui stocke le dernier {@link DnsInfo} associé
 * à chaque nom d'hôte et expire selon le TTL renvoyé dans la réponse DoH.</p>
 */
public class DnsOverHttpsResolver {

    /**
     * Client HTTP partagé (et réutilisable).
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient(new OkHttpClient.Builder());

    /**
     * Mappeur Jackson pour parser le JSON de la réponse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Liste des endpoints « JSON-over-HTTPS » utilisés pour la résolution.  Dans
     * l’ordre : Google (JSON), CleanBrowsing, Quad9, Cloudflare.
     */
    private static final List<String> DOH_ENDPOINTS = List.of(
            "https://dns.google/resolve?name=%s&type=A",
            "https://dns.cleanbrowsing.org/dns-query?name=%s&type=A",
            "https://dns.quad9.net/dns-query?name=%s&type=A",
            "https://cloudflare-dns.com/dns-query?name=%s&type=A"
    );

    /**
     * ------------------------------------------------------------------------
     * CACHE EN MÉMOIRE
     * hostname (lower-case) -> résultat DoH + date d'expiration
     * ------------------------------------------------------------------------
     */
    public static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();

    /**
     * Extrait l’hôte depuis une URL.  Ajoute « http:// » si besoin pour que Java puisse
     * analyser correctement.
     */
    private static String extractHost(String url) throws MalformedURLException {
        // A bare host such as "example.com" gets a scheme prepended, since URL rejects input
        // without one; any path or port is dropped by getHost.
        String normalized = url.startsWith("http://") || url.startsWith("https://")
                ? url
                : "http://" + url;
        return new URL(normalized).getHost();
    }

    /**
     * Parse la réponse JSON DNS/DoH et construit un résultat contenant aussi le TTL
     * exprimé en millisecondes.
     */
    private static DnsResult parseDnsJson(String originalHost, String jsonBody, boolean localIp) throws IOException {
        final JsonNode root = MAPPER.readTree(jsonBody);

        // ---- statut JSON ------------------------------------------------------
        JsonNode statusNode = root.get("Status");
        // Only an integer Status of 0 counts as success; a missing or textual status is treated as
        // a failed lookup.
        if (statusNode == null || !(statusNode instanceof IntNode) || statusNode.intValue() != 0) {
            // status != 0  = échec logique de la résolution
            return null;
        }
        // ---- section Answer ---------------------------------------------------
        JsonNode answers = root.get("Answer");
        if (answers == null || !(answers instanceof ArrayNode) || answers.isEmpty()) {
            return null;
        }

        String dnsOrigin = stripTrailingDot(originalHost);
        String dnsNew = null;
        String ip = null;
        // Starts at Long.MAX_VALUE so that "no positive TTL seen" can be told apart from a real
        // value afterwards.
        long smallestTtlSec = Long.MAX_VALUE;

        for (Iterator<JsonNode> it = answers.elements(); it.hasNext(); ) {
            JsonNode ans = it.next();
            int type = ans.path("type").asInt();
            String data = ans.path("data").asText();
            long ttl = ans.path("TTL").asLong();

            // The cache lifetime is the smallest positive TTL across all records, CNAME and A
            // alike; e.g. a CNAME at 300 s and an A at 30 s give 30 s.
            if (ttl > 0 && ttl < smallestTtlSec) {
                smallestTtlSec = ttl;
            }

            // Only the first CNAME and the first A record are kept; later ones are ignored.
            if (type == 5 && data != null && dnsNew == null) {
                dnsNew = stripTrailingDot(data);
            } else if (type == 1 && data != null && ip == null) {
                ip = data;
            }
        }
        // A response with only CNAME records is treated as a failure, so the next endpoint is
        // tried.
        if (ip == null) {
            return null;
        }

        // TTL fallback = 60 s si absent ou invalide
        long ttlMs = (smallestTtlSec == Long.MAX_VALUE || smallestTtlSec <= 0)
                ? 60 * 1000L
                : smallestTtlSec * 1000L;

        DnsInfo info = new DnsInfo(dnsOrigin, dnsNew, ip, localIp);
        return new DnsResult(info, ttlMs);
    }

    /**
     * Résout une URL en IPv4.  Utilise le cache si disponible et encore valide.
     * Renvoie null si la résolution système de l'hôte ne donne aucune adresse locale.
     *
     * @return l’objet {@link DnsInfo} final
     */
    public static DnsInfo resolveFromUrl(String urlOrHost) throws UnsupportedEncodingException, MalformedURLException, UnknownHostException {
        String host = extractHost(urlOrHost);
        // Lower-casing with ROOT avoids locale-specific case mapping, so "EXAMPLE.com" and
        // "example.com" share one entry.
        String cacheKey = host.toLowerCase(Locale.ROOT);

        // ---------- 1) Vérifier le cache ----------
        CacheEntry cached = CACHE.get(cacheKey);
        // The same "now" is used to compute the new expiry further down, so expiry is measured
        // from before the network calls.
        long now = System.currentTimeMillis();
        if (cached != null && cached.expiresAtMillis > now) {
            return cached.info;  // valeur encore fraîche
        } else if (cached != null) {
            // Expiré : purge pour recharger proprement
            CACHE.remove(cacheKey);
        }

        // ---------- 2) Appel DoH ----------
        boolean localIp = DnsUtils.resolvesToLocalIp(host);
        // Only hosts whose system resolution includes a local address continue to DoH; for all
        // others null is returned and nothing is cached.
        if (!localIp) return null;

        // Endpoints are tried in list order; the first that yields an A record wins, and later
        // ones are not contacted.
        for (String template : DOH_ENDPOINTS) {
            // The host is URL-encoded before substitution so characters like '&' cannot inject
            // extra query parameters.
            String targetUrl = String.format(template, URLEncoder.encode(host, "UTF-8"));

            Request request = new Request.Builder()
                    .url(targetUrl)
                    .header("accept", "application/dns-json")
                    .method("GET", null)
                    .build();

            // try-with-resources closes the response even on early return, releasing the
            // connection back to the shared client.
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                if (response.code() >= 200 && response.code() < 300) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String jsonBody = body.string();

                        DnsResult result = parseDnsJson(host, jsonBody, localIp);
                        if (result != null && result.info != null) {
                            // ---------- 3) Mettre en cache ----------
                            long ttlMs = (result.ttlMillis > 0) ? result.ttlMillis : 10 * 60 * 1000L; // 10 min par défaut
                            CACHE.put(cacheKey, new CacheEntry(
                                    result.info,
                                    now + ttlMs
                            ));
                            return result.info;
                        }
                    }
                }
            } catch (IOException e) {
                // Erreur ignorée pour tenter le prochain résolveur
                e.printStackTrace();
            }
        }
        // Tous les résolveurs ont échoué
        throw new IllegalStateException("Impossible de résoudre " + urlOrHost + " via les résolveurs DoH configurés.");
    }

    /**
     * Supprime le « point final » DNS si présent (hote.example. → hote.example)
     */
    private static String stripTrailingDot(String s) {
        if (s == null) return null;
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * <b>Classe utilitaire interne</b> regroupant le résultat et son TTL.
     */
    public static class DnsResult {
        final DnsInfo info;
        final long ttlMillis;

        public DnsResult(DnsInfo info, long ttlMillis) {
            this.info = info;
            this.ttlMillis = ttlMillis;
        }
    }
}
