/*
 * One object serves three callback interfaces for an mkPlayer: translation lookups, menu item
 * selection and messages shown as toasts. Only onItemSelected reads mode; get and showMessage
 * behave the same for every mode.
 */
package com.galrezo.cordova.plugins.mkEXO;

import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;

public final class PlayerCallbacks implements mkPlayer.OnItemSelectedListener,
        CastHelper.MessageCallback,
        PlaybackErrors.Traducteur {
    // Choisit l'action executee par onItemSelected()
    public final int mode;
    public final mkPlayer player;

    public PlayerCallbacks(mkPlayer player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public String get(String key) {
        // The key goes to the player's translate method, so lookups depend on the player's current
        // language state.
        return mkPlayer.translate(player, key);
    }

    @Override
    public void onItemSelected(int index) {
        switch (mode) {
            case 0:
                mkPlayer.invokeOnDisplayModeSelected(player, index);
                break;
            case 1:
                mkPlayer.dismissMenuFromSubtitles(player, index);
                break;
            case 2:
                mkPlayer.invokeSelectSubtitleStyle(player, index);
                break;
            // Mode 3 and any other unlisted value route the index to the audio menu handler.
            default:
                mkPlayer.dismissMenuFromAudio(player, index);
                break;
        }
    }

    @Override
    public void showMessage(String message) {
        player.showToast(message);
    }
}
