/*
 * Enumeration of six ways to fit the video into its view, with no behaviour attached.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

public enum VideoFitMode {
  DEFAULT,
  FIT_TO_SCREEN,
  CROP_TO_FILL,
  STRETCH_TO_FILL,
  ASPECT_16_9,
  ASPECT_4_3
}
