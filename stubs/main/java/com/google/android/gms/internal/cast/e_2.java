/*
 * Stand-in for the Cast SDK's session provider type (obfuscated e_2; Google's Cast SDK is served by no
 * registry): what an OptionsProvider may add besides cast sessions. The code adds none.
 */
package com.google.android.gms.internal.cast;

public abstract class e_2 {
}
