package com.galrezo.cordova.plugins.mkEXO.cordova;

import android.util.Log;

import kotlin.collections.ArraysKt;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Résolveur DNS par HTTPS (DoH) pour OkHttp, branché via {@link Dns}.
 *
 * <p>Quand il est actif, tout nom de domaine est envoyé — chiffré — à un serveur DoH
 * public choisi ({@link #setFournisseur(String)}) au lieu de passer par le résolveur
 * système.</p>
 *
 * <p>L'amorçage (l'adresse IP du serveur DoH, sans laquelle le client ne pourrait pas le
 * joindre) est codé en dur.</p>
 *
 * <p>Actif par défaut ; {@link #setActif(boolean)} permet de le couper.</p>
 */
public final class DohDns implements Dns {

    private static final String TAG = "DohDns";

    // --- Fournisseurs DoH, format JSON (tous en GET) -------------------------
    public static final String FOURNISSEUR_CLOUDFLARE = "cloudflare";
    public static final String FOURNISSEUR_GOOGLE = "google";
    public static final String FOURNISSEUR_ADGUARD = "adguard";
    /** DNS.SB. */
    public static final String FOURNISSEUR_DNSSB = "dnssb";

    /** Points de requête par fournisseur. %s = nom de domaine URL-encodé. */
    private static final Map<String, String> POINTS = new HashMap<>();

    /**
     * Amorçage : noms des serveurs DoH eux-mêmes → leurs IP, codées en dur. C'est la seule
     * façon de les joindre sans passer par le DNS système. Deux IP par serveur.
     */
    private static final Map<String, String[]> AMORCAGE = new HashMap<>();

    static {
        POINTS.put(FOURNISSEUR_CLOUDFLARE, "https://cloudflare-dns.com/dns-query?name=%s&type=A");
        POINTS.put(FOURNISSEUR_GOOGLE, "https://dns.google/resolve?name=%s&type=A");
        POINTS.put(FOURNISSEUR_ADGUARD, "https://unfiltered.adguard-dns.com/resolve?name=%s&type=A");
        POINTS.put(FOURNISSEUR_DNSSB, "https://doh.sb/dns-query?name=%s&type=A");

        AMORCAGE.put("cloudflare-dns.com", new String[]{"1.1.1.1", "1.0.0.1"});
        AMORCAGE.put("dns.google", new String[]{"8.8.8.8", "8.8.4.4"});
        AMORCAGE.put("unfiltered.adguard-dns.com", new String[]{"94.140.14.140", "94.140.14.141"});
        AMORCAGE.put("doh.sb", new String[]{"185.222.222.222", "45.11.45.11"});
    }

    /**
     * Setting (system property, read at each query): a DoH JSON endpoint on this machine, e.g.
     * {@code http://127.0.0.1:8053/dns-query}, queried as {@code ?name=&type=A} in place of the
     * chosen provider's. Unset, the provider's public endpoint is used as written.
     */
    public static final String PROPRIETE_POINT_LOCAL = "mkexo.doh.endpoint";

    private static final long DELAI_MS = 4_000L;
    /** Plancher du TTL : évite de re-interroger à chaque requête si un TTL court arrive. */
    private static final long TTL_PLANCHER_MS = 5 * 60_000L;

    private static volatile boolean actif = true;
    private static volatile String fournisseur = FOURNISSEUR_CLOUDFLARE;

    /** Client HTTP des requêtes DoH, créé à la demande. */
    private static volatile OkHttpClient clientDoh;

    /** domaine (lower) → { ips, expire }. {@code ConcurrentHashMap} : appelé par plusieurs threads OkHttp. */
    private static final Map<String, Entree> CACHE = new ConcurrentHashMap<>();

    // -----------------------------------------------------------------------
    // Résolution — la méthode de Dns
    // -----------------------------------------------------------------------

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // When inactive, a numeric literal, or a DoH server name, the lookup bypasses the cache
        // entirely.
        if (hostname == null) {
            throw new UnknownHostException("hostname null");
        }
        // Inactif : résolveur système.
        if (!actif) return dnsSysteme(hostname);

        // Les littéraux numériques n'ont rien à résoudre.
        if (estLitterale(hostname)) return dnsSysteme(hostname);

        // Amorçage : les serveurs DoH eux-mêmes.
        String[] fixes = AMORCAGE.get(hostname.toLowerCase(Locale.ROOT));
        // DoH server names must be answered from the hard-coded table, otherwise resolving them
        // would recurse into DoH itself.
        if (fixes != null) return versAdresses(hostname, fixes);

        // domaine -> ips + expire
        String cle = hostname.toLowerCase(Locale.ROOT);
        long maintenant = System.currentTimeMillis();

        Entree e = CACHE.get(cle);
        if (e != null && e.expireA > maintenant) {
            return e.adresses;
        }
        if (e != null) CACHE.remove(cle);

        try {
            Reponse r = interroger(hostname);
            if (r != null && !r.adresses.isEmpty()) {
                List<InetAddress> adresses = versAdresses(hostname, r.adresses.toArray(new String[0]));
                // The TTL is raised to at least 5 minutes; e.g. a 30 s answer is cached for 300
                // 000 ms.
                CACHE.put(cle, new Entree(adresses, maintenant + Math.max(r.ttlMs, TTL_PLANCHER_MS)));
                return adresses;
            }
        } catch (Throwable th) {
            // Toute erreur DoH : repli sur le résolveur système.
            Log.w(TAG, "Résolution DoH impossible pour " + hostname + " — repli système", th);
        }
        // Pas de réponse DoH exploitable : résolveur système.
        return dnsSysteme(hostname);
    }

    // -----------------------------------------------------------------------
    // DoH
    // -----------------------------------------------------------------------

    private static Reponse interroger(String hostname) throws IOException, JSONException {
        // The provider is read once per query; a concurrent setFournisseur affects only later
        // lookups.
        String gabarit = POINTS.get(fournisseur);
        if (gabarit == null) return null;
        String pointLocal = System.getProperty(PROPRIETE_POINT_LOCAL);
        if (pointLocal != null && !pointLocal.isEmpty()) gabarit = pointLocal + "?name=%s&type=A";

        // Le serveur DoH lui-même est résolu par AMORCAGE (voir client()), pas par le DNS système.
        String url = String.format(gabarit, URLEncoder.encode(hostname, "UTF-8"));

        Request.Builder c = new Request.Builder();
        c.url(url);
        c.header("accept", "application/dns-json");
        c.method("GET", null);
        Request rq = c.build();

        try (Response rp = client().newCall(rq).execute()) {
            if (rp.code() < 200 || rp.code() >= 300 || rp.body() == null) return null;
            return analyser(rp.body().string());
        }
    }

    /**
     * Client HTTP dédié aux requêtes DoH : son résolveur connaît les serveurs DoH par
     * l'amorçage et s'en remet au DNS système pour le reste.
     */
    private static OkHttpClient client() {
        // Double-checked locking; correct here because clientDoh is volatile, so a fully built
        // client is published.
        OkHttpClient c = clientDoh;
        if (c != null) return c;
        synchronized (DohDns.class) {
            if (clientDoh == null) {
                OkHttpClient.Builder b = new OkHttpClient.Builder();
                b.connectTimeout(DELAI_MS, TimeUnit.MILLISECONDS);
                b.readTimeout(DELAI_MS, TimeUnit.MILLISECONDS);
                // This client must not use DohDns itself, or resolving the DoH server would call
                // back into lookup endlessly.
                b.dns(new Dns() {
                    @Override
                    public List<InetAddress> lookup(String h) throws UnknownHostException {
                        String[] fixes = AMORCAGE.get(h.toLowerCase(Locale.ROOT));
                        if (fixes != null) return versAdresses(h, fixes);
                        return dnsSysteme(h);
                    }
                });
                clientDoh = new OkHttpClient(b);
            }
            return clientDoh;
        }
    }

    private static Reponse analyser(String corps) throws JSONException {
        JSONObject r = new JSONObject(corps);
        if (r.optInt("Status", -1) != 0) return null;
        JSONArray reponses = r.optJSONArray("Answer");
        if (reponses == null || reponses.length() == 0) return null;

        Reponse out = new Reponse();
        long ttlMin = Long.MAX_VALUE;
        for (int i = 0; i < reponses.length(); i++) {
            JSONObject a = reponses.optJSONObject(i);
            if (a == null) continue;
            // Only A records are kept; CNAME entries are skipped, and their TTL does not affect
            // the cache lifetime.
            if (a.optInt("type", -1) != 1) continue;          // 1 = A (IPv4)
            String ip = a.optString("data", null);
            if (ip == null || ip.isEmpty()) continue;
            out.adresses.add(ip);
            // A missing TTL defaults to 60 s; zero or negative TTLs are ignored, and if none
            // remain the result uses 60 s (60 000 ms).
            long ttl = a.optLong("TTL", 60);
            if (ttl > 0 && ttl < ttlMin) ttlMin = ttl;
        }
        out.ttlMs = (ttlMin == Long.MAX_VALUE ? 60 : ttlMin) * 1000L;
        return out;
    }

    // -----------------------------------------------------------------------
    // Utilitaires
    // -----------------------------------------------------------------------

    private static List<InetAddress> versAdresses(String host, String[] ips) throws UnknownHostException {
        List<InetAddress> out = new ArrayList<>(ips.length);
        for (String ip : ips) {
            // getByAddress n'effectue aucune requête DNS.
            byte[] brut = octetsIpv4(ip);
            // Entries that are not dotted IPv4 are silently dropped; if all are dropped,
            // UnknownHostException is thrown.
            if (brut != null) out.add(InetAddress.getByAddress(host, brut));
        }
        if (out.isEmpty()) throw new UnknownHostException(host);
        return Collections.unmodifiableList(out);
    }

    /**
     * Any string containing ':' counts as IPv6; an IPv4 literal needs exactly three dots and only
     * digits, so "1.2.3" goes through DoH.
     */
    private static boolean estLitterale(String hostname) {
        // IPv6 (contient « : ») ou IPv4 en notation pointée à quatre parties.
        if (hostname.indexOf(':') >= 0) return true;
        int points = 0;
        for (int i = 0; i < hostname.length(); i++) {
            char c = hostname.charAt(i);
            if (c == '.') points++;
            else if (c < '0' || c > '9') return false;
        }
        return points == 3;
    }

    /**
     * IPv4 en notation pointée vers ses quatre octets, ou null si la chaîne n'en est pas une.
     */
    private static byte[] octetsIpv4(String ip) {
        if (ip == null) return null;
        String[] oct = ip.trim().split("\\.");
        if (oct.length != 4) return null;
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            int v;
            try {
                v = Integer.parseInt(oct[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            // parseInt accepts a leading sign, so "+1" passes; the 0–255 check then bounds each
            // octet.
            if (v < 0 || v > 255) return null;
            out[i] = (byte) v;
        }
        return out;
    }

    private static List<InetAddress> dnsSysteme(String host) throws UnknownHostException {
        try {
            return enListe(InetAddress.getAllByName(host));
        } catch (NullPointerException npe) {
            UnknownHostException uhe = new UnknownHostException("Broken system behaviour for dns lookup of " + host);
            uhe.initCause(npe);
            throw uhe;
        }
    }

    private static List<InetAddress> enListe(InetAddress[] a) {
        return ArraysKt.toList(a);
    }

    // -----------------------------------------------------------------------
    // Réglages
    // -----------------------------------------------------------------------

    /** Active ou coupe le DoH. */
    public static void setActif(boolean engage) {
        actif = engage;
        // À la désactivation, le cache DoH est vidé.
        if (!engage) CACHE.clear();
    }

    public static boolean estActif() {
        return actif;
    }

    /**
     * Choisit le serveur DoH. Ne fait rien sur un nom inconnu ou déjà choisi ; vide le
     * cache au changement.
     */
    public static void setFournisseur(String nom) {
        if (nom == null || !POINTS.containsKey(nom)) return;
        if (nom.equals(fournisseur)) return;
        fournisseur = nom;
        // Cached entries came from the previous provider, so they are dropped to make the new
        // choice take effect at once.
        CACHE.clear();
        Log.i(TAG, "Fournisseur DNS : " + nom);
    }

    public static String getFournisseur() {
        return fournisseur;
    }

    /**
     * Must list the same names as the keys of POINTS, or setFournisseur will ignore a listed
     * provider.
     */
    public static List<String> fournisseursDisponibles() {
        return Arrays.asList(
                FOURNISSEUR_CLOUDFLARE,
                FOURNISSEUR_GOOGLE,
                FOURNISSEUR_ADGUARD,
                FOURNISSEUR_DNSSB
        );
    }

    /** Vide le cache de résolution (forcer des réponses fraîches). */
    public static void viderCache() {
        CACHE.clear();
    }

    // -----------------------------------------------------------------------
    // Types internes
    // -----------------------------------------------------------------------

    public static final class Reponse {
        final List<String> adresses = new ArrayList<>();
        long ttlMs;
    }

    /** Entrée du cache : adresses résolues et échéance. */
    public static final class Entree {
        final List<InetAddress> adresses;
        final long expireA;

        public Entree(List<InetAddress> adresses, long expireA) {
            this.adresses = adresses;
            this.expireA = expireA;
        }
    }
}
