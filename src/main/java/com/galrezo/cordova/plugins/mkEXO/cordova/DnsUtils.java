package com.galrezo.cordova.plugins.mkEXO.cordova;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsUtils {
    /** Détecte les adresses IPv4 / localhost / hôtes à ignorer. */
    public static boolean isLocalIp(String ip) {
        // A null address is reported as local, which would keep such a host on the DoH path.
        if (ip == null) return true;                     // null = pas de résolution
        ip = ip.trim();
        if ("localhost".equalsIgnoreCase(ip)) return true;
        // Any 127.x address is loopback, not only 127.0.0.1.
        if (ip.startsWith("127.")) return true;          // 127.0.0.1, 127.1.2.3…
        if ("::1".equals(ip)) return true;               // IPv6 boucle locale
        if ("0.0.0.0".equals(ip) || "::".equals(ip)) return true;
        return false;
    }

    /** Vrai => l'une des adresses résolues par le système est locale */
    public static boolean resolvesToLocalIp(String host) throws UnknownHostException {
        // Récupère toutes les IPs (v4 + v6)
        final InetAddress[] addrs = InetAddress.getAllByName(host);
        // Returns true as soon as any one address is local, even if others are public; a host that
        // does not resolve throws UnknownHostException.
        for (InetAddress addr : addrs) {
            if (isLocalIp(addr.getHostAddress())) {
                return true;                            // l’un des résultats est local
            }
        }
        return false;                                   // tout est distant
    }
}
