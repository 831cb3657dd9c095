/*
 * Wraps a no-argument mkPlayer operation in a Runnable. The constructor stores the player and an
 * opcode, and run() passes the player to the single static handler that the opcode picks. The
 * handlers cover the cast and picture-in-picture buttons, configuration changes, subtitle and
 * audio panels, the trial badge, long-press handlers, the control overlay and closing.
 */
package com.galrezo.cordova.plugins.mkEXO;

/**
 * Each opcode runs one player action with no arguments; opcodes 0 to 12 are mapped by hand.
 */
public final class PlayerRunTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final mkPlayer player;

    public PlayerRunTask(mkPlayer player, int opcode) {
        this.opcode = opcode;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                mkPlayer.restoreCastAndPipButtons(player);
                break;
            case 1:
                mkPlayer.handleConfigurationChanged(player);
                break;
            case 2:
                mkPlayer.invokeSubtitlesPanelLoad(player);
                break;
            // Opcodes 3, 4 and 7 all concern the trial: show the badge, handle expiry, hide the
            // badge.
            case 3:
                mkPlayer.showTrialBadge(player);
                break;
            case 4:
                mkPlayer.onTrialExpired(player);
                break;
            case 5:
                mkPlayer.loadCastMedia(player);
                break;
            case 6:
                mkPlayer.invokeShowAudioPanelTracks(player);
                break;
            case 7:
                mkPlayer.hideTrialBadge(player);
                break;
            case 8:
                mkPlayer.showInvalidUrlToast(player);
                break;
            // Opcodes 9 and 10 activate two distinct long-press handlers.
            case 9:
                mkPlayer.activateLongPressHandler(player);
                break;
            case 10:
                mkPlayer.activateLongPressEntreHandler(player);
                break;
            case 11:
                mkPlayer.hideMediaControlOverlay(player);
                break;
            case 12:
                // Opcode 12 is the only path to performClose.
                mkPlayer.performClose(player);
                break;
            // Any opcode outside 0 to 12 refreshes the video surface.
            default:
                mkPlayer.refreshVideoSurface(player);
                break;
        }
    }
}
