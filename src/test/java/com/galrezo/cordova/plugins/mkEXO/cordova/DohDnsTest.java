/*
 * A local DohServer answers fixed addresses with a 30-second TTL, and the system property
 * PROPRIETE_POINT_LOCAL points DohDns at it. Setup and teardown both turn DoH on and empty the
 * cache, because both are static and shared across tests. The tests use the server's asked() and
 * queries() counters to check the cache, case-insensitive lookups, the switch to the system
 * resolver, numeric literals and provider changes.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.DohServer;

@RunWith(RobolectricTestRunner.class)
public class DohDnsTest {

    private DohServer doh;

    @Before
    public void startDoh() throws Exception {
        doh = new DohServer(Map.of(
                "media.stream.test", List.of("127.0.0.1"),
                "localhost", List.of("10.9.8.7")), 30);
        System.setProperty(DohDns.PROPRIETE_POINT_LOCAL, doh.start());
        DohDns.setActif(true);
        DohDns.viderCache();
    }

    @After
    public void stopDoh() {
        System.clearProperty(DohDns.PROPRIETE_POINT_LOCAL);
        DohDns.setActif(true);
        DohDns.viderCache();
        doh.close();
    }

    @Test
    public void lookupGoesThroughDohThenCacheUntilCleared() throws Exception {
        DohDns dns = new DohDns();

        List<InetAddress> first = dns.lookup("media.stream.test");
        assertEquals("127.0.0.1", first.get(0).getHostAddress());
        // The returned address keeps the queried host name, not only the IP.
        assertEquals("media.stream.test", first.get(0).getHostName());
        assertEquals(List.of("media.stream.test"), doh.asked());

        // second lookup: from the cache, the server is not asked again
        assertEquals(first, dns.lookup("MEDIA.stream.test"));
        // An upper-case variant of the name is served from the cache, so the query count stays at
        // one.
        assertEquals(1, doh.queries());

        // dnsClearCache forgets it
        DohDns.viderCache();
        assertEquals("127.0.0.1", dns.lookup("media.stream.test").get(0).getHostAddress());
        assertEquals(2, doh.queries());
    }

    @Test
    public void dohOffUsesSystemResolverAndOnUsesDoh() throws Exception {
        DohDns dns = new DohDns();

        DohDns.setActif(false);
        List<InetAddress> system = dns.lookup("localhost");
        assertTrue(system.get(0).isLoopbackAddress());
        // With DoH off, the localhost lookup must not reach the DoH server at all.
        assertEquals(0, doh.queries());

        DohDns.setActif(true);
        assertEquals("10.9.8.7", dns.lookup("localhost").get(0).getHostAddress());
        assertEquals(1, doh.queries());
    }

    @Test
    public void numericLiteralIsNotSentToDoh() throws Exception {
        assertEquals("127.0.0.1", new DohDns().lookup("127.0.0.1").get(0).getHostAddress());
        assertEquals(0, doh.queries());
    }

    @Test
    public void providerChangeDropsTheCache() throws Exception {
        DohDns dns = new DohDns();
        String before = DohDns.getFournisseur();
        try {
            dns.lookup("media.stream.test");
            // Switches to whichever of the two providers is not current, so the setter always
            // makes a real change.
            DohDns.setFournisseur(DohDns.FOURNISSEUR_GOOGLE.equals(before)
                    ? DohDns.FOURNISSEUR_CLOUDFLARE : DohDns.FOURNISSEUR_GOOGLE);
            dns.lookup("media.stream.test");
            // A second query proves the provider change emptied the cache.
            assertEquals(2, doh.queries());
        } finally {
            DohDns.setFournisseur(before);
        }
    }
}
