package com.galrezo.cordova.plugins.mkEXO;

/**
 * Opcode 0 loads the episode lists for the stream token in index; any other value focuses the
 * VOD control whose view id is in index.
 */
public final class PlayerIndexTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final mkPlayer player;
    public final int index;

    public PlayerIndexTask(mkPlayer player, int idx, int opcode) {
        this.opcode = opcode;
        this.player = player;
        this.index = idx;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                mkPlayer.prepareEpisodeList(player, index);
                break;
            default:
                mkPlayer.focusVodControlIfEnabled(player, index);
                break;
        }
    }
}
