package com.galrezo.cordova.plugins.mkEXO.player.utils;

import java.util.Locale;

/**
 * Génération centralisée des messages d'erreur de lecture.
 *
 * <p>Les libellés reviennent par un {@link Traducteur} fourni par l'appelant. En son
 * absence, tout retombe sur les textes de repli en français.</p>
 */
public final class PlaybackErrors {

    /** Accès aux libellés de la vue d'erreur ; le repli s'applique si une clé manque. */
    public interface Traducteur {
        String get(String key);
    }

    /**
     * Volatile so a translator set on one thread is seen by playback threads without locking.
     */
    private static volatile Traducteur traducteur;

    private PlaybackErrors() {}

    /** Branche les libellés. Accepte null pour revenir au repli. */
    public static void setTraducteur(Traducteur t) {
        traducteur = t;
    }

    /** Lit un libellé par clé, avec un repli FR garanti. */
    public static String texte(String cle, String repli) {
        // Copied to a local so that a concurrent setTraducteur(null) cannot null it between the
        // check and the call.
        Traducteur t = traducteur;
        if (t == null) return repli;
        try {
            String v = t.get(cle);
            // Blank translations count as missing, so an unfinished translation file never yields
            // an empty message.
            return (v == null || v.trim().isEmpty()) ? repli : v;
        } catch (Throwable ignore) {
            return repli;
        }
    }

    /** Applique une variable {@code {{cle}}} au gabarit. */
    public static String avec(String gabarit, String cle, String valeur) {
        // Replaces every occurrence of the placeholder; a null value becomes empty rather than the
        // text "null".
        return gabarit.replace("{{" + cle + "}}", valeur == null ? "" : valeur);
    }

    /**
     * Détecte deux cas : un serveur qui renvoie une page HTML, du JSON ou du texte au
     * lieu d'un flux, et un flux vide.
     * Renvoie le message prêt à afficher, ou {@code null} sinon.
     *
     * @param contentType type MIME renvoyé par le serveur, ou null
     * @param longueur    longueur annoncée par le serveur
     */
    public static String contenuNonJouable(String contentType, long longueur) {
        // Locale.ROOT keeps lowercasing independent of the device language. The original
        // contentType, not the lowered one, goes into the message.
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        boolean pageHtml = ct.contains("text/html")
            || ct.contains("application/json")
            || ct.contains("text/plain");
        if (pageHtml) {
            return avec(
                texte("errContentType",
                    "le serveur renvoie {{type}} au lieu d'une vidéo."),
                "type",
                contentType
            );
        }
        // Only exactly zero counts as empty, so an unknown length, often negative, is not
        // reported.
        if (longueur == 0) {
            return texte("errEmptyStream", "le serveur renvoie un flux vide.");
        }
        return null;
    }

    /** Vrai si le message porte déjà notre préfixe (évite la double mise en forme). */
    public static boolean estFormate(String message) {
        // Must build the prefix exactly as message() does, with the same key, fallback and " : "
        // separator, or already formatted messages get prefixed twice.
        return message != null && message.startsWith(texte("errPrefix", "Erreur") + " : ");
    }

    /** Message d'erreur HTTP du serveur de flux. */
    public static String http(int code) {
        switch (code) {
            case 400: return texte("errHttp400", "requête ou adresse de flux invalide.");
            case 401: return texte("errHttp401", "identifiants refusés ou abonnement expiré.");
            case 403: return texte("errHttp403",
                "accès refusé par le serveur. Abonnement expiré, trop de connexions simultanées, ou chaîne hors de votre offre.");
            case 404: return texte("errHttp404", "cette chaîne n'existe plus chez le fournisseur.");
            case 408: return texte("errHttp408", "le serveur a mis trop de temps à répondre.");
            case 410: return texte("errHttp410", "le flux a été retiré.");
            case 429: return texte("errHttp429", "trop de requêtes, réessayez dans un instant.");
            case 500: return texte("errHttp500", "panne interne du serveur du fournisseur.");
            case 502: return texte("errHttp502", "le serveur du fournisseur ne répond pas correctement.");
            case 503: return texte("errHttp503", "serveur momentanément indisponible ou surchargé.");
            case 504: return texte("errHttp504", "le serveur du fournisseur n'a pas répondu à temps.");
            // Codes without their own entry fall into their range; anything below 300, or any
            // negative code, reaches the generic text.
            default:
                if (code >= 500) return texte("errHttp5xx", "panne du serveur du fournisseur.");
                if (code >= 400) return texte("errHttp4xx", "le serveur a rejeté la demande.");
                if (code >= 300) return texte("errHttp3xx",
                    "redirection que le lecteur n'a pas pu suivre.");
                break;
        }
        return texte("errHttpOther", "le serveur répond, mais le flux n'a pas pu être lu.");
    }

    /**
     * Assemble le message complet de la vue d'erreur : préfixe puis cause.
     *
     * @param cause phrase courte ; un point final est retiré quand un code HTTP suit
     * @param http  code HTTP quand l'erreur vient du serveur, null sinon
     */
    public static String message(String cause, Integer http) {
        String c = texte("errPrefix", "Erreur");
        // cause must not be null when http is set, since endsWith would throw.
        if (http == null) return c + " : " + cause;
        // Drops only one final dot, e.g. "flux retiré." with 410 gives "Erreur : flux retiré (HTTP
        // 410)".
        String texte = cause.endsWith(".") ? cause.substring(0, cause.length() - 1) : cause;
        return c + " : " + texte + " (HTTP " + http + ")";
    }
}
