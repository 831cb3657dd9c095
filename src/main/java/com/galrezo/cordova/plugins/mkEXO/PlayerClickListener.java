/*
 * Forwards clicks from the player's buttons to static mkPlayer handlers, each given the player and
 * the clicked view. Opcodes 0 to 9 reach handlers named for the VOD controls and 10 to 13 reach
 * the menu's sub-panels. 14 to 21 reach the player bar handlers, 22 shows the main menu, and
 * anything else dismisses it. The opcode is final, so one instance always runs the same handler.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;

/**
 * One listener type covers every player button; the opcode passed at construction decides which
 * handler gets the click.
 */
public final class PlayerClickListener implements View.OnClickListener {
    // Choisit l'action executee par onClick()
    public final int opcode;
    public final mkPlayer player;

    public PlayerClickListener(mkPlayer player, int opcode) {
        this.opcode = opcode;
        this.player = player;
    }

    /**
     * The view Android passes is forwarded unchanged as the second argument to every handler.
     */
    @Override
    public final void onClick(View view) {
        switch (opcode) {
            // Three VOD opcodes concern subtitles: 0 opens the subtitle panel, 6 is the subtitles
            // button handler and 9 shows the style panel.
            case 0:
                mkPlayer.openSubtitlesFromVod(player, view);
                break;
            case 1:
                mkPlayer.onVodAspectClicked(player, view);
                break;
            case 2:
                mkPlayer.onVodBackClicked(player, view);
                break;
            case 3:
                mkPlayer.onVodPlayPauseClicked(player, view);
                break;
            case 4:
                mkPlayer.onVodFastForwardClicked(player, view);
                break;
            case 5:
                mkPlayer.onVodRewindClicked(player, view);
                break;
            case 6:
                mkPlayer.onVodSubtitlesClicked(player, view);
                break;
            case 7:
                mkPlayer.onVodAudioClicked(player, view);
                break;
            case 8:
                mkPlayer.onVodPipClicked(player, view);
                break;
            case 9:
                mkPlayer.showSubtitleStyleFromVod(player, view);
                break;
            // Opcodes 10 to 13 reach the FromMenu handlers, which are separate methods from the
            // player bar handlers in 15 to 19.
            case 10:
                mkPlayer.showDisplayModeFromMenu(player, view);
                break;
            case 11:
                mkPlayer.showSubtitlesFromMenu(player, view);
                break;
            case 12:
                mkPlayer.showSubtitleStyleFromMenu(player, view);
                break;
            case 13:
                mkPlayer.showAudiosFromMenu(player, view);
                break;
            case 14:
                mkPlayer.onFullscreenButtonClicked(player, view);
                break;
            case 15:
                mkPlayer.onAspectClicked(player, view);
                break;
            case 16:
                mkPlayer.onSubtitlesClicked(player, view);
                break;
            case 17:
                mkPlayer.onAudioTracksClicked(player, view);
                break;
            case 18:
                mkPlayer.onPipClicked(player, view);
                break;
            case 19:
                mkPlayer.onSubtitleStyleClicked(player, view);
                break;
            // Opcode 20 is the only path to the cast button handler.
            case 20:
                mkPlayer.onCastButtonClicked(player, view);
                break;
            case 21:
                mkPlayer.onOpenSubsBackClicked(player, view);
                break;
            // Opcode 22 opens the main menu, while the default below closes it.
            case 22:
                mkPlayer.invokeShowMainMenu(player, view);
                break;
            // Any opcode above 22 or below 0 dismisses the menu dialog, so a wrong opcode closes
            // the menu instead of failing.
            default:
                mkPlayer.dismissMenuDialog(player, view);
                break;
        }
    }
}
