/*
 * Enumeration with two constants, LIVE and VOD, carrying no behaviour.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

public enum MediaType {
  LIVE,
  VOD
}
