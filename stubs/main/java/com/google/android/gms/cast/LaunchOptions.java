/*
 * Stand-in for the Cast SDK's LaunchOptions (Google's Cast SDK is served by no registry): the receiver launch
 * options CastOptionsProvider passes with its defaults; the in-process device reads nothing in them.
 */
package com.google.android.gms.cast;

public class LaunchOptions {
}
