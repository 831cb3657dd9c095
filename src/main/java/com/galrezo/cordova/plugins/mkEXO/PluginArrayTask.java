package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * The constructor picked sets the opcode: plugin, plugin, array starts the player, while plugin,
 * array, plugin plays VOD.
 */
public final class PluginArrayTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Plugin plugin;
    public final Plugin target;
    public final JSONArray items;
    public final CallbackContext callback;

    public PluginArrayTask(Plugin p1, Plugin p2, JSONArray arr, CallbackContext cb) {
        this.opcode = 0;
        this.plugin = p1;
        this.target = p2;
        this.items = arr;
        this.callback = cb;
    }

    /**
     * Argument order differs only to pick opcode 1; the fields end up holding the same roles in
     * both forms.
     */
    public PluginArrayTask(Plugin p1, JSONArray arr, Plugin p2, CallbackContext cb) {
        this.opcode = 1;
        this.plugin = p1;
        this.items = arr;
        this.target = p2;
        this.callback = cb;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                Plugin.start(this.plugin, this.target, this.items, this.callback);
                break;
            default:
                Plugin.play(this.plugin, target, this.items, callback);
                break;
        }
    }
}
