/*
 * Stand-in for the Cast SDK's CastMediaOptions (Google's Cast SDK is served by no registry): the media options
 * CastOptions offers as its default; the in-process device reads nothing in them.
 */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
}
