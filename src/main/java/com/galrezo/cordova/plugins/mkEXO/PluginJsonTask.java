/*
 * Defers one of three Plugin methods that all take the plugin, a CallbackContext and a JSONObject
 * in that order, whatever order the constructors receive them in.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public final class PluginJsonTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Plugin plugin;
    public final CallbackContext callback;
    public final JSONObject data;

    /**
     * The callback comes before data here but after data in the four-argument form. Both forms
     * store them in the same fields.
     */
    public PluginJsonTask(Plugin plugin, CallbackContext cb, JSONObject data) {
        this.opcode = 2;
        this.plugin = plugin;
        this.callback = cb;
        this.data = data;
    }

    /**
     * Opcodes 0 and 1 choose saveOAuth and importTokens; any other value falls to setController
     * like the three-argument form.
     */
    public PluginJsonTask(Plugin plugin, JSONObject data, CallbackContext cb, int opcode) {
        this.opcode = opcode;
        this.plugin = plugin;
        this.data = data;
        this.callback = cb;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                Plugin.saveOAuth(plugin, callback, data);
                break;
            case 1:
                Plugin.importTokens(plugin, callback, data);
                break;
            // Opcode 2 and any unlisted value, negatives included, reach setController.
            default:
                Plugin.setController(plugin, callback, data);
                break;
        }
    }
}
