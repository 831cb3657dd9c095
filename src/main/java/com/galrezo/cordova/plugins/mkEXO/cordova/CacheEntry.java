/*
 * Pairs a resolved DnsInfo with the epoch-millisecond time after which the resolver's cache
 * discards it.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

public class CacheEntry {
    public final DnsInfo info;
    /**
     * Lookup time plus TTL; a cached lookup is reused only while this exceeds the current time.
     */
    public final long expiresAtMillis;

    public CacheEntry(DnsInfo info, long expiresAtMillis) {
        this.info = info;
        this.expiresAtMillis = expiresAtMillis;
    }
}
