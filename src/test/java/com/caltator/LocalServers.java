package com.caltator;

import com.galrezo.cordova.plugins.mkEXO.cordova.DohDns;
import com.galrezo.cordova.plugins.mkEXO.player.TestMedia;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import auth.AuthService;
import auth.NotConfiguredException;
import stubs.host.AndroidKeyStoreStandIn;
import stubs.server.AuthSubtitlesServer;
import stubs.server.DohServer;

/**
 * The local stand-in servers of a run, all on 127.0.0.1: the DoH server (its hosts table,
 * stubs/test/data/hosts, maps localhost to 127.0.0.1), the sign-in and subtitles server (data in
 * stubs/test/data/auth), and a plain file server for the media written for the run: tone.wav, a
 * 10 s tone, and film.wav, 125 s that Media3 plays on the clock alone (no decoder here for it). ${media} and ${auth} in a calls line stand for their addresses.
 */
public class LocalServers implements AutoCloseable {

    private static final Path DATA = Paths.get("stubs/test/data");

    private final DohServer doh;
    private final AuthSubtitlesServer auth;
    private final HttpServer media;

    public LocalServers() throws IOException {
        AndroidKeyStoreStandIn.install();
        doh = DohServer.fromHostsFile(DATA.resolve("hosts"), 300);
        System.setProperty(DohDns.PROPRIETE_POINT_LOCAL, doh.start());
        auth = new AuthSubtitlesServer(DATA.resolve("auth"), 3600).start();
        try {
            // The address the app remembers for its sign-in server (the player's osBaseUrl sets it too).
            AuthService.configure(RuntimeEnvironment.getApplication(), auth.baseUrl(), "launcher-device");
        } catch (NotConfiguredException e) {
            throw new IOException(e);
        }
        Path mediaDir = Files.createTempDirectory("media");
        TestMedia.wav(mediaDir.toFile(), 10_000);
        Files.write(mediaDir.resolve("film.wav"), TestMedia.muLawWav(125));
        media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/", exchange -> {
            Path file = mediaDir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(mediaDir) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!"HEAD".equals(exchange.getRequestMethod())) out.write(body);
            }
        });
        media.start();
    }

    /** The media server's address, by a name that goes through DoH. */
    public String mediaUrl() {
        return "http://localhost:" + media.getAddress().getPort();
    }

    public String expand(String line) {
        return line.replace("${media}", mediaUrl()).replace("${auth}", auth.baseUrl());
    }

    @Override
    public void close() {
        media.stop(0);
        auth.stop();
        doh.close();
        System.clearProperty(DohDns.PROPRIETE_POINT_LOCAL);
    }
}
