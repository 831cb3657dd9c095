/*
 * Wraps in a Runnable a Plugin action that needs only the plugin and a CallbackContext, with the
 * opcode fixed at construction choosing one of eleven static Plugin methods. The callback is
 * passed unchanged, so sending a result back to the JavaScript caller is left to the chosen
 * method.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;

public final class PluginCallTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Plugin plugin;
    public final CallbackContext callback;

    public PluginCallTask(Plugin plugin, CallbackContext cb, int opcode) {
        this.opcode = opcode;
        this.plugin = plugin;
        this.callback = cb;
    }

    @Override
    public final void run() {
        switch (opcode) {
            // Opcode 0 recreates the activity and 1 clears trial mode; 2 and 3 fetch and clear the
            // auth session.
            case 0:
                Plugin.recreateActivity(plugin, callback);
                break;
            case 1:
                Plugin.clearTrialMode(plugin, callback);
                break;
            case 2:
                Plugin.getAuthSession(plugin, callback);
                break;
            case 3:
                Plugin.clearAuthSession(plugin, callback);
                break;
            // Opcodes 4 and 8 show and hide the controller, while 5 and 6 toggle and read
            // fullscreen.
            case 4:
                Plugin.showController(plugin, callback);
                break;
            case 5:
                Plugin.toggleFullscreen(plugin, callback);
                break;
            case 6:
                Plugin.getFullscreen(plugin, callback);
                break;
            // Opcode 7 stops through Plugin.stop, a separate call from the default closePlayer
            // path.
            case 7:
                Plugin.stop(plugin, callback);
                break;
            case 8:
                Plugin.hideController(plugin, callback);
                break;
            case 9:
                Plugin.showMenu(plugin, callback);
                break;
            // Any opcode outside 0 to 9 closes the player, so a mistyped opcode ends playback
            // instead of raising an error.
            default:
                Plugin.closePlayer(plugin, callback);
                break;
        }
    }
}
