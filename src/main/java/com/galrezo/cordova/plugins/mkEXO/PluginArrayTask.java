/*
 * Defers a Plugin.start or Plugin.play call that takes two Plugin references, a JSONArray and a
 * callback. No opcode is passed: the constructor chosen picks the action, so passing the JSONArray
 * third selects start and passing it second selects play.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class PluginArrayTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Plugin plugin;
    public final Plugin target;
    public final JSONArray items;
    public final CallbackContext callback;

    public PluginArrayTask(Plugin plugin, Plugin target, JSONArray items, CallbackContext cb) {
        this.opcode = 0;
        this.plugin = plugin;
        this.target = target;
        this.items = items;
        this.callback = cb;
    }

    /**
     * Same types as the first constructor, but in a different order, which is what sets opcode 1.
     */
    public PluginArrayTask(Plugin plugin, JSONArray items, Plugin target, CallbackContext cb) {
        this.opcode = 1;
        this.plugin = plugin;
        this.items = items;
        this.target = target;
        this.callback = cb;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                Plugin.start(this.plugin, this.target, this.items, this.callback);
                break;
            // Only the second constructor sets 1, so this branch always means play.
            default:
                Plugin.play(this.plugin, target, this.items, callback);
                break;
        }
    }
}
