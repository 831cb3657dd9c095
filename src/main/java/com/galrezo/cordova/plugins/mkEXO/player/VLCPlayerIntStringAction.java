/*
 * Forwards a track index and name to VLCPlayer as a Runnable, with the opcode choosing audio or
 * subtitle selection.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class VLCPlayerIntStringAction implements Runnable {
    public final int opcode;
    public final VLCPlayer player;
    public final int index;
    public final String name;

    public VLCPlayerIntStringAction(VLCPlayer player, int index, String name, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.index = index;
        this.name = name;
    }

    @Override
    public final void run() {
        // Opcode 0 selects an audio track. Any other value selects a subtitle track with the same
        // index and name.
        switch (this.opcode) {
            case 0 -> VLCPlayer.invokeSelectAudioTrack(this.player, this.index, this.name);
            default -> VLCPlayer.invokeSelectSubtitleTrack(this.player, this.index, this.name);
        }
    }
}
