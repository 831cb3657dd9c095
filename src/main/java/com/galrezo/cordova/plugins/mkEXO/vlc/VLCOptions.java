package com.galrezo.cordova.plugins.mkEXO.vlc;

import java.util.ArrayList;

/**
 * Options VLC utilisées dans mkEXO.
 * Objet portable, sans dépendance au contexte Android.
 */
public class VLCOptions {
    private static final String TAG = "VLCOptions";

    // Audio output modules
    public static final int AOUT_AUDIOTRACK = 0;
    public static final int AOUT_OPENSLES = 1;

    // Hardware acceleration modes
    public static final int HW_ACCELERATION_AUTOMATIC = -1;
    public static final int HW_ACCELERATION_DISABLED = 0;
    public static final int HW_ACCELERATION_DECODING = 1;
    public static final int HW_ACCELERATION_FULL = 2;

    /**
     * Retourne les options pour libvlc (principales pour mkEXO).
     */
    public static ArrayList<String> getLibOptions() {
        // Capacity is only a sizing hint; the list holds eleven entries.
        ArrayList<String> options = new ArrayList<>(50);

        // --- Options audio et décodage
        options.add("--no-audio-time-stretch");
        options.add("--avcodec-skiploopfilter");
        options.add("-1");
        options.add("--avcodec-skip-frame");
        options.add("0");
        options.add("--avcodec-skip-idct");
        options.add("0");

        // --- Options sous-titres
        options.add("--subsdec-encoding");
        // An empty value is still added so that the option keeps its argument slot.
        options.add("");

        // --- Mode verbeux
        options.add("-vvv");

        return options;
    }
}
