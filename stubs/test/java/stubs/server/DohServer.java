/*
 * Stand-in for the public DNS-over-HTTPS resolvers that DohDns names (JSON API: GET ?name=&type=A), which
 * no run may contact: a small HTTP server on 127.0.0.1 that answers from the hosts table it is given.
 * DohDns asks for A records only. A known name gets Status 0 and one Answer entry (type 1, TTL, data) per
 * address; a name it doesn't know gets Status 3 (NXDOMAIN) and an empty Answer. Point DohDns at it with the
 * system property DohDns.PROPRIETE_POINT_LOCAL ("mkexo.doh.endpoint") set to what start() returns.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class DohServer implements AutoCloseable {

    /** Path the server answers on, as the public resolvers do. */
    public static final String PATH = "/dns-query";

    /** name (lower case, no trailing dot) → IPv4 addresses. */
    private final Map<String, List<String>> hosts = new ConcurrentHashMap<>();
    private final long ttlSeconds;
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** @param table name → IPv4 addresses; @param ttlSeconds TTL given with every answer. */
    public DohServer(Map<String, List<String>> table, long ttlSeconds) {
        table.forEach((name, ips) -> hosts.put(normalise(name), List.copyOf(ips)));
        this.ttlSeconds = ttlSeconds;
    }

    /** Reads a hosts file ("IP name [name ...]" a line, '#' starts a comment). */
    public static DohServer fromHostsFile(Path file, long ttlSeconds) throws IOException {
        Map<String, List<String>> table = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2) continue;
            for (int i = 1; i < parts.length; i++) {
                table.computeIfAbsent(parts[i], k -> new ArrayList<>()).add(parts[0]);
            }
        }
        return new DohServer(table, ttlSeconds);
    }

    /** Starts on 127.0.0.1, on a free port; returns the URL to give DohDns (without the query). */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        server.createContext(PATH, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "doh-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Number of queries answered so far. */
    public int queries() {
        return asked.size();
    }

    /** Names asked so far, in order. */
    public List<String> asked() {
        synchronized (asked) {
            return new ArrayList<>(asked);
        }
    }

    @Override
    public synchronized void close() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        // The type parameter is ignored, so every query gets A records; a public resolver answers
        // the type asked.
        String name = normalise(nameAsked(ex.getRequestURI().getRawQuery()));
        asked.add(name);
        List<String> ips = hosts.get(name);
        StringBuilder json = new StringBuilder(256);
        // Public resolvers also send a Question and a name with each answer, and omit Answer when
        // it is empty.
        json.append("{\"Status\":").append(ips == null ? 3 : 0).append(",\"Answer\":[");
        if (ips != null) {
            for (int i = 0; i < ips.size(); i++) {
                if (i > 0) json.append(',');
                json.append("{\"type\":1,\"TTL\":").append(ttlSeconds).append(",\"data\":\"").append(ips.get(i)).append("\"}");
            }
        }
        json.append("]}");
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/dns-json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The name parameter of the query (DohDns sends ?name=...&type=A). */
    private static String nameAsked(String rawQuery) {
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("name=")) return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String normalise(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        return n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
    }
}
