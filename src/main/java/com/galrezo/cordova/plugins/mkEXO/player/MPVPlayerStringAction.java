/*
 * Wraps an MPVPlayer call that takes one string as a Runnable. Depending on the opcode, the string
 * is a URL to play, a track to select or an error text to dispatch.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class MPVPlayerStringAction implements Runnable {
    public final int opcode;
    public final MPVPlayer player;
    public final String value;

    public MPVPlayerStringAction(MPVPlayer player, String value, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.value = value;
    }

    @Override
    public final void run() {
        // Opcode 0 stops and then plays the value, and 1 selects a subtitle track. Opcode 2
        // dispatches the value as an error, and 3 plays it as a URL. Any other value selects an
        // audio track.
        switch(this.opcode) {
            case 0 -> MPVPlayer.runStopAndPlay(this.player, this.value);
            case 1 -> MPVPlayer.runSelectSubtitleTrack(this.player, this.value);
            case 2 -> MPVPlayer.runDispatchError(this.player, this.value);
            case 3 -> MPVPlayer.runPlayUrl(this.player, this.value);
            default -> MPVPlayer.runSelectAudioTrack(this.player, this.value);
        }
    }
}
