package com.galrezo.cordova.plugins.mkEXO.cordova;

import okhttp3.Headers;

import android.util.Log;

import okhttp3.OkHttpClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Relais HTTP local (127.0.0.1, port éphémère) qui fait passer les lectures
 * par la résolution de noms {@link DohDns}.
 *
 * <p>Chaque connexion est servie par un pool de threads daemon : la requête
 * du lecteur est relue (méthode, cible, en-têtes), l'URL cible encodée est
 * décodée, puis la réponse de l'amont est renvoyée telle quelle (en-têtes
 * hop-by-hop retirées).
 *
 * <p>Les listes M3U/M3U8 sont réécrites à la volée vers la même forme locale
 * ({@code /jeton/h|s/hote/chemin}) pour que leurs références passent aussi
 * par le relais. Les listes de plus de {@link #MAX_PLAYLIST} octets sont
 * refusées.
 *
 * <p>Pas de proxy si {@link DohDns#estActif()} est faux, ou si le relais ne
 * démarre pas : l'URL est alors rendue telle quelle.
 *
 * <p>Le relais n'est créé qu'à la première proxification et ne s'arrête pas :
 * un seul relais par processus.
 */
public final class StreamProxy {

    private static final String TAG = "StreamProxy";

    /** Taille du tampon de relais d'octets. */
    private static final int TAMPON = 64 * 1024;

    /** Connexions simultanées servies. */
    private static final int MAX_CONNEXIONS = 24;

    /** Plafond de taille d'une liste M3U réécrite. */
    private static final long MAX_PLAYLIST = 4L * 1024 * 1024;

    private static volatile StreamProxy instance;

    private final OkHttpClient client;
    private final ServerSocket serveur;
    private final int port;
    private final ExecutorService pool;
    /** Jeton aléatoire exigé dans chaque URL locale (cf. {@link #decoder}). */
    private final String jeton;
    /** Connexions actuellement confiées au pool (base du plafond). */
    private final AtomicInteger actives = new AtomicInteger(0);

    private StreamProxy() throws IOException {
        // Port 0 picks a free ephemeral port. A backlog of 32 sits above the 24-connection cap,
        // and binding to loopback keeps the relay unreachable from other hosts.
        this.serveur = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        this.port = serveur.getLocalPort();
        this.jeton = jeton();

        // Client relais : résolution des noms par DohDns, délais bornés.
        OkHttpClient.Builder c = new OkHttpClient.Builder();
        c.dns(new DohDns());
        // The client's connect, read and other timeouts are bounded so a stalled upstream cannot
        // hold a pool thread forever.
        c.connectTimeout(15L, TimeUnit.SECONDS);
        c.readTimeout(20L, TimeUnit.SECONDS);
        c.writeTimeout(15L, TimeUnit.SECONDS);
        c.followRedirects(false);  // ne pas suivre les redirections : chaque saut repasse
        c.followSslRedirects(false);  // par le relais (Location réécrite dans servir)
        c.retryOnConnectionFailure(true);
        this.client = c.build();

        // The cached pool grows without bound on its own; the actives counter is what limits it to
        // 24.
        this.pool = Executors.newCachedThreadPool(new DispatchThreadFactory(0));

        Thread acceptation = new Thread(this::boucleAccueil, TAG + "-accept");
        acceptation.setDaemon(true);
        acceptation.start();
        Log.i(TAG, "relais local demarre sur 127.0.0.1:" + port);
    }

    /** Boucle d'acceptation, lancée dans un thread daemon (voir le constructeur). */
    private void boucleAccueil() {
        while (!serveur.isClosed()) {
            final Socket socket;
            try {
                socket = serveur.accept();
            } catch (IOException e) {
                // After close, accept throws; other accept errors are retried.
                if (serveur.isClosed()) return; // arrêt normal
                continue;
            }
            // Plafond des connexions simultanées.
            if (actives.get() >= MAX_CONNEXIONS) {
                Log.w(TAG, "plafond de connexions atteint — refus");
                fermer(socket);
                continue;
            }
            actives.incrementAndGet();
            try {
                pool.execute(() -> serveAndRelease(socket));
            } catch (Throwable t) {
                actives.decrementAndGet();
                fermer(socket);
            }
        }
    }

    /**
     * Façade de proxification.
     *
     * <p>Retourne {@code uri} inchangée si le DoH est inactif, si le
     * schéma/hôte ne s'y prête pas, ou si le relais est indisponible. Sinon,
     * réécrit vers l'URL locale et garantit le démarrage du relais (création
     * paresseuse, une fois par processus).
     */
    public static String proxifier(String uri) {
        if (uri == null || uri.length() == 0 || !DohDns.estActif()) {
            return uri;
        }
        String brut = uri.toLowerCase(Locale.ROOT);
        if (!brut.startsWith("http://") && !brut.startsWith("https://")) {
            return uri;
        }
        try {
            // URI.create throws on malformed input; the catch below then returns the URL
            // unchanged.
            String hote = URI.create(uri).getHost();
            if (hote == null || hote.length() == 0) return uri;
            // IP en dur : pas de résolution DNS, rien à contourner
            if (estAdresse(hote)) return uri;
            // localhost : rien à résoudre
            if ("localhost".equalsIgnoreCase(hote)) return uri;

            // Created at most once; a failed start is retried on the next call since instance
            // stays null.
            StreamProxy p = demarrer();
            if (p == null) return uri;
            String local = p.encoder(uri);
            return (local != null) ? local : uri;
        } catch (Throwable t) {
            Log.w(TAG, "adresse non proxifiable, rendue telle quelle : " + uri, t);
            return uri;
        }
    }

    /**
     * Démarre (paresseusement) le relais local. {@code null} si le relais ne
     * peut pas démarrer : la lecture continue alors en direct.
     */
    private static StreamProxy demarrer() {
        // The lock guarantees a single relay even when several players proxify at once.
        synchronized (StreamProxy.class) {
            if (instance == null) {
                try {
                    instance = new StreamProxy();
                } catch (Throwable t) {
                    Log.e(TAG, "impossible de demarrer le relais local — lecture en direct", t);
                    return null;
                }
            }
            return instance;
        }
    }

    /** Ferme le socket sans lever d'erreur. */
    private static void fermer(Socket socket) {
        if (socket == null) return;
        try { socket.close(); } catch (Throwable ignore) {}
    }

    /** Traite une connexion puis ferme le socket. Exécutée sur le pool. */
    private void serveAndRelease(Socket socket) {
        try {
            servir(socket);
        } catch (Throwable ignore) {
            // connexion tombée : normal (le lecteur ferme ses sockets)
        }
        // This decrement runs after any Throwable from servir, so each accepted connection
        // releases exactly one slot.
        actives.decrementAndGet();
        fermer(socket);
    }

    private void servir(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        // A client that sends nothing for 30 s makes reads throw, and serveAndRelease then closes
        // the socket.
        socket.setSoTimeout(30000);
        // Lecture tamponnée : lireLigne lit octet par octet dans ce tampon.
        BufferedInputStream entree   = new BufferedInputStream(socket.getInputStream(), 8192);
        // Écriture tamponnée.
        BufferedOutputStream sortie  = new BufferedOutputStream(socket.getOutputStream(), TAMPON);

        // Requête : « GET /chemin HTTP/1.1 », puis en-têtes jusqu'à la
        // ligne vide (ou EOF).
        String premiere = lireLigne(entree);
        if (premiere == null || premiere.length() == 0) return;

        int premierEspace = premiere.indexOf(' ');
        int secondEspace = (premierEspace < 0) ? -1 : premiere.indexOf(' ', premierEspace + 1);
        if (premierEspace < 0 || secondEspace < 0) {
            repondreErreur(sortie, 400, "Bad Request");
            return;
        }
        String methode = premiere.substring(0, premierEspace).toUpperCase(Locale.ROOT);
        String cible   = premiere.substring(premierEspace + 1, secondEspace);

        ArrayList<String[]> entetes = new ArrayList<String[]>();
        String h;
        while ((h = lireLigne(entree)) != null && h.length() > 0) {
            int c = h.indexOf(':');
            if (c <= 0) continue;
            entetes.add(new String[] { h.substring(0, c).trim(), h.substring(c + 1).trim() });
        }

        // The method is checked only after all headers are read, so the 405 is written once the
        // request has been fully consumed.
        if (!"GET".equals(methode) && !"HEAD".equals(methode)) {
            repondreErreur(sortie, 405, "Method Not Allowed");
            return;
        }

        String cibleReelle = decoder(cible);
        if (cibleReelle == null) {
            repondreErreur(sortie, 404, "Not Found");
            return;
        }

        Request.Builder req = new Request.Builder();
        req.url(cibleReelle);

        if ("HEAD".equals(methode)) {
            req.method("HEAD", null);
        } else {
            req.method("GET", null);
        }
        for (String[] kv : entetes) {
            String nom = kv[0].toLowerCase(Locale.ROOT);
            if (nom.equals("host") || nom.equals("accept-encoding")
                || nom.equals("connection") || nom.equals("proxy-connection")
                || nom.equals("keep-alive") || nom.equals("upgrade")
                // en-têtes propres à la connexion du client
                || nom.equals("content-length") || nom.equals("transfer-encoding")) continue;
            try { req.addHeader(kv[0], kv[1]); } catch (Throwable ignore) {}
        }
        // Le corps doit rester littéral : pas de compression demandée à l'amont.
        req.header("Accept-Encoding", "identity");

        Response reponse = null;
        try {
            try {
                reponse = client.newCall(req.build()).execute();
            } catch (IOException e) {
                // Amont injoignable : une ligne de statut plutôt qu'un socket fermé sans réponse.
                repondreErreur(sortie, 502, "Bad Gateway");
                return;
            }
            int code = reponse.code();
            String raison = reponse.message();
            // An empty reason phrase, common with HTTP/2 upstreams, would produce a malformed
            // status line.
            if (raison == null || raison.trim().length() == 0) raison = "OK";
            Headers resp = reponse.headers();

            ResponseBody corps = reponse.body();

            // Redirection : l'en-tête Location doit reprendre la forme
            // encodée, sinon le client la suit en direct et contourne le
            // DoH au premier saut.
            if (code >= 300 && code < 400) {
                String location = resp.get("Location");
                if (location != null && location.length() > 0) {
                    // A relative Location is resolved against the current upstream URL, then
                    // rewritten to the local form.
                    location = encoderReference(cibleReelle, location);
                    ArrayList<String> entetesResp = new ArrayList<String>(20);
                    entetesResp.add("Location"); entetesResp.add(location);
                    Headers entetesLocation = Headers.of(entetesResp.toArray(new String[0]));
                    ecrireEntetes(sortie, code, raison, entetesLocation, 0L);
                    sortie.flush();
                    return;
                }
            }

            // HEAD d'une liste : l'amont ne renvoie pas de corps, or la longueur réécrite n'est
            // connue qu'à partir de lui ; la liste est donc relue en GET (corps non renvoyé).
            if ("HEAD".equals(methode) && estPlaylist(reponse, cibleReelle)) {
                reponse.close();
                reponse = null;
                try {
                    reponse = client.newCall(req.method("GET", null).build()).execute();
                } catch (IOException e) {
                    repondreErreur(sortie, 502, "Bad Gateway");
                    return;
                }
                corps = reponse.body();
            }

            // Liste ? (M3U8) : elle contient des références à réécrire
            if (estPlaylist(reponse, cibleReelle) && corps != null) {
                // Playlists are read whole before rewriting, because the rewritten length differs
                // from the upstream Content-Length.
                byte[] brut = lireAuPlus(corps.byteStream(), MAX_PLAYLIST);
                if (brut == null) {
                    // Trop volumineuse : refusée
                    repondreErreur(sortie, 502, "Bad Gateway");
                    return;
                }
                byte[] octets = reecrirePlaylist(new String(brut, StandardCharsets.UTF_8), cibleReelle)
                        .getBytes(StandardCharsets.UTF_8);
                // The rewritten byte count replaces the upstream Content-Length. ecrireEntetes
                // drops the upstream value whenever this argument is non-null.
                ecrireEntetes(sortie, code, raison, resp, (long) octets.length);
                if (!"HEAD".equals(methode)) {
                    sortie.write(octets);
                }
                sortie.flush();
                return;
            }

            // Relais en flux : aucune mise en tampon du corps. Content-Length
            // d'origine conservée.
            ecrireEntetes(sortie, code, raison, resp, null);
            if (!"HEAD".equals(methode) && corps != null) {
                InputStream fi = corps.byteStream();
                byte[] tampon = new byte[TAMPON];
                int n;
                // Chaque morceau est poussé aussitôt.
                while ((n = fi.read(tampon)) != -1) {
                    sortie.write(tampon, 0, n);
                    // Each chunk is flushed on its own so the player receives media as it arrives
                    // instead of after 64 KiB builds up in the output buffer.
                    sortie.flush();
                }
            }
            sortie.flush();
        } finally {
            if (reponse != null) {
                try { reponse.close(); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Chemin local ({@code /jeton/h|s/hote/chemin}) → URL réelle ;
     * {@code null} si le chemin ne correspond pas à notre préfixe (et
     * réponse 404).
     *
     * <p>Le jeton, aléatoire par processus, est exigé en tête du chemin.
     */
    private String decoder(String cible) {
        // Every local path must start with the per-process token. A request without it, or with a
        // token from an earlier process, is answered 404 before any upstream call is made.
        String prefixe = "/" + jeton + "/";
        if (cible == null || !cible.startsWith(prefixe)) return null;
        String reste = cible.substring(prefixe.length());
        // The second character must be a slash, so "s/" or "h/" is the only accepted scheme
        // marker. A path of "/<token>/x" or "/<token>/s" with no following slash yields null and a
        // 404.
        if (reste.length() < 2 || reste.charAt(1) != '/') return null;
        char schema = reste.charAt(0);
        if (schema != 'h' && schema != 's') return null;
        reste = reste.substring(2);
        String chemin = "/";
        int slash = reste.indexOf('/');
        if (slash >= 0) {
            chemin = reste.substring(slash);
            reste = reste.substring(0, slash);
        }
        if (reste.length() == 0) return null;
        return ((schema == 's') ? "https://" : "http://") + reste + chemin;
    }

    /** Jeton per-processus : 18 hex (9 octets aléatoires), collé comme premier segment d'URL. */
    private static String jeton() {
        byte[] o = new byte[9];
        // 9 random bytes become 18 hex characters, for example bytes 0a ff become "0aff".
        new SecureRandom().nextBytes(o);
        StringBuilder sb = new StringBuilder(18);
        for (byte b : o) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /** URL réelle → URL locale encodée. {@code null} si non encodable. */
    private String encoder(String urlReelle) {
        try {
            URI u = URI.create(urlReelle);
            String schema = u.getScheme();
            if (schema == null) return null;
            final boolean tls = "https".equalsIgnoreCase(schema);
            String hote = u.getHost();
            if (hote == null) return null;
            int p = u.getPort();

            String chemin = u.getRawPath();
            if (chemin == null || chemin.length() == 0) chemin = "/";
            String requete = u.getRawQuery();

            StringBuilder sb = new StringBuilder();
            // The token and the h/s marker are written here in the same order that decoder reads
            // them. Changing one side without the other makes every local URL decode to null.
            sb.append("http://127.0.0.1:").append(port).append('/').append(jeton).append('/').append(tls ? 's' : 'h').append('/').append(hote);
            // getPort returns -1 when the URL has no explicit port, so only a real port is
            // appended. It then stays part of the host segment that decoder copies back unchanged.
            if (p > 0) sb.append(':').append(p);
            sb.append(chemin);
            if (requete != null) sb.append('?').append(requete);
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Hôte littéral en IP (v4 ou v6) : pas de résolution DNS, rien à contourner. */
    private static boolean estAdresse(String hote) {
        // Any colon is treated as IPv6. URI.getHost returns IPv6 literals in brackets, and the
        // port is not part of the host.
        if (hote.indexOf(':') >= 0) return true;
        int points = 0;
        for (int i = 0; i < hote.length(); i++) {
            char c = hote.charAt(i);
            if (c == '.') points++;
            else if (c < '0' || c > '9') return false;
        }
        return points == 3;
    }

    /**
     * Liste M3U ? D'après le Content-Type de la réponse, sinon d'après
     * l'extension de l'URL.
     */
    private static boolean estPlaylist(Response r, String cibleReelle) {
        String type = null;
        String hd = r.headers().get("Content-Type");
        if (hd != null) {
            type = hd;
        }
        if (type != null) {
            String t = type.toLowerCase(Locale.ROOT);
            if (t.contains("mpegurl") || t.contains("m3u")) {
                return true;
            }
        }
        // Repli : l'extension de l'URL, ignorant la query. Certaines listes
        // sont servies avec un type générique (text/plain).
        String c = cibleReelle.toLowerCase(Locale.ROOT);
        int q = c.indexOf('?');
        if (q >= 0) c = c.substring(0, q);
        return c.endsWith(".m3u8") || c.endsWith(".m3u");
    }

    // ---------------------------------------------------------------
    //  Réécriture des listes M3U/M3U8
    // ---------------------------------------------------------------

    /**
     * Réécrit les références ligne par ligne (séparateur {@code \n}) :
     * <ul>
     *   <li>ligne {@code #} : le seul élément réécrit est l'attribut
     *   {@code URI="..."} ({@code #EXT-X-KEY}, {@code #EXT-X-MAP},
     *   {@code #EXT-X-MEDIA}, {@code #EXT-X-I-FRAME-STREAM-INF}) ;</li>
     *   <li>autre ligne non vide : URI, relative ou absolue, résolue contre
     *   l'URL de la liste.</li>
     * </ul>
     * Les éléments non encodables sont laissés tels quels. Les lignes vides
     * sont conservées.
     */
    private String reecrirePlaylist(String contenu, String base) {
        StringBuilder out = new StringBuilder(contenu.length() + 1024);
        // The -1 limit keeps trailing empty strings, so a final newline is reproduced exactly. Any
        // '\r' before '\n' stays inside the line and is kept by the trim-free append on empty
        // lines.
        String[] lignes = contenu.split("\n", -1);
        for (int i = 0; i < lignes.length; i++) {
            String ligne = lignes[i];
            String t = ligne.trim();
            if (t.length() == 0) {
                out.append(ligne);
            } else if (t.charAt(0) == '#') {
                out.append(reecrireAttributUri(ligne, base));
            } else {
                // A URI line is written trimmed, so its leading and trailing whitespace, including
                // a trailing '\r', is dropped.
                out.append(encoderReference(base, t));
            }
            if (i < lignes.length - 1) out.append('\n');
        }
        return out.toString();
    }

    /** Réécrit la valeur de l'attribut {@code URI="..."} d'une ligne {@code #}. */
    private String reecrireAttributUri(String ligne, String base) {
        final String attr = "URI=\"";
        int debut = ligne.indexOf(attr);
        // Only the first URI="..." on a line is rewritten.
        if (debut < 0) return ligne;
        int valeur = debut + attr.length();
        int fin = ligne.indexOf('"', valeur);
        if (fin < 0) return ligne;
        String uri = ligne.substring(valeur, fin);
        if (uri.length() == 0) return ligne;
        return ligne.substring(0, valeur) + encoderReference(base, uri) + ligne.substring(fin);
    }

    /**
     * Résout {@code reference} contre {@code base}, puis restitue l'URL
     * locale encodée. Rendue inchangée si non encodable.
     */
    private String encoderReference(String base, String reference) {
        try {
            String t = reference.trim();
            if (t.length() == 0) return reference;
            String abs = URI.create(base).resolve(t).toString();
            // Seul l'HTTP/HTTPS est relayé
            String a = abs.toLowerCase(Locale.ROOT);
            // Resolution may yield other schemes, such as data: or skd:, and those are left as
            // written.
            if (!a.startsWith("http://") && !a.startsWith("https://")) return reference;
            String locale = encoder(abs);
            return (locale != null) ? locale : reference;
        } catch (Throwable t) {
            return reference;
        }
    }

    // ---------------------------------------------------------------
    //  Lecture de requête / écriture de réponse HTTP
    // ---------------------------------------------------------------

    /** Tout le flux si ≤ {@code max} octets, sinon {@code null}. */
    private static byte[] lireAuPlus(InputStream in, long max) throws IOException {
        java.io.ByteArrayOutputStream sortie = new java.io.ByteArrayOutputStream(16 * 1024);
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) != -1) {
            // The check runs before the write, so a body of exactly max bytes is accepted and one
            // byte more returns null. With the 4 MiB cap, 4,194,304 bytes pass and 4,194,305 are
            // refused even though nothing past the cap is ever stored.
            if (sortie.size() + n > max) return null;
            sortie.write(b, 0, n);
        }
        return sortie.toByteArray();
    }

    /** Ligne CR/LF sans le terminateur, {@code null} à l'EOF sans octet lu. */
    private static String lireLigne(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) != -1) {
            // The line is split on LF alone, and every CR is dropped wherever it appears, not only
            // at the end.
            if (c == '\n') return new String(b.toByteArray(), StandardCharsets.UTF_8);
            if (c == '\r') continue;
            b.write(c);
            // Lines are capped at 8192 bytes, which bounds memory per connection before any
            // headers are parsed.
            if (b.size() > 8192) throw new IOException("en-tete demesure");
        }
        // A last line with no LF is still returned; null means EOF with nothing read.
        return (b.size() == 0) ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Écrit la réponse : statut + en-têtes nettoyées (hop-by-hop retirées,
     * le relais fixe {@code Connection: close}). {@code resp} reprend
     * celles de l'amont ; {@code contentLength} si connue.
     */
    private static void ecrireEntetes(OutputStream out, int code, String raison, Headers resp, Long contentLength) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        sb.append("HTTP/1.1 ").append(code).append(' ').append(raison).append("\r\n");
        // The case-insensitive set merges names differing only in case. resp.values then supplies every
        // value for that name, so multi-valued headers such as Set-Cookie are emitted once per
        // value.
        var lignes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (int idx = 0, n = resp.size(); idx < n; idx++) lignes.add(resp.name(idx));
        for (String nom : lignes) {
            String nl = nom.toLowerCase(Locale.ROOT);
            if (nl.equals("transfer-encoding") || nl.equals("connection")
                || nl.equals("keep-alive") || nl.equals("content-encoding")
                || nl.equals("upgrade") || nl.equals("trailer")) continue;
            if (contentLength != null && nl.equals("content-length")) continue;
            for (String val : resp.values(nom)) {
                sb.append(nom).append(": ").append(val).append("\r\n");
            }
        }
        if (contentLength != null) sb.append("Content-Length: ").append(contentLength).append("\r\n");
        // The relay always closes after one response, so there is no keep-alive handling on the
        // client side.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void repondreErreur(OutputStream out, int code, String raison) {
        try {
            out.write((
                "HTTP/1.1 " + code + " " + raison + "\r\n" +
                "Content-Length: 0\r\n" +
                "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Throwable ignore) {}
    }

    /** Threads daemon du pool du relais. */
    static Thread buildDaemonThread(Runnable r) {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    }
}
