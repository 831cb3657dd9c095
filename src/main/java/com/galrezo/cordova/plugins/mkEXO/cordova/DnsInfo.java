package com.galrezo.cordova.plugins.mkEXO.cordova;

/**
 * Représente le résultat final de la résolution DNS via DoH.
 *
 * @param dnsOrigin le domaine demandé (après retrait du point final)
 * @param dnsNew    le domaine CNAME interne, si présent
 * @param ip        l'IPv4 renvoyée par le résolveur DoH
 * @param isLocal   indique si la résolution système de l'hôte a renvoyé une adresse locale (127.*, ::1, 0.0.0.0, etc.)
 */
public class DnsInfo {
    private final String dnsOrigin;
    private final String dnsNew;
    private final String ip;
    private final boolean isLocal;

    public DnsInfo(String dnsOrigin, String dnsNew, String ip, boolean isLocal) {
        this.dnsOrigin = dnsOrigin;
        this.dnsNew = dnsNew;
        this.ip = ip;
        this.isLocal = isLocal;
    }

    /**
     * Null when the DoH answer held no CNAME record (type 5); only the first CNAME is kept,
     * without its trailing dot.
     */
    public String getDnsNew() {
        return dnsNew;
    }

    public String getDnsOrigin() {
        return dnsOrigin;
    }

    /**
     * Always set on an instance built by the resolver, since parsing returns no result when no A
     * record is found.
     */
    public String getIp() {
        return ip;
    }

    /**
     * Carries the system-resolution check; the resolver only builds instances when that check
     * found a local address, so it is true there.
     */
    public boolean isLocal() {
        return isLocal;
    }

    @Override
    public String toString() {
        return "DnsInfo{" +
                "dnsOrigin='" + dnsOrigin + '\'' +
                ", dnsNew='" + dnsNew + '\'' +
                ", ip='" + ip + '\'' +
                ", isLocal=" + isLocal +
                '}';
    }
}
