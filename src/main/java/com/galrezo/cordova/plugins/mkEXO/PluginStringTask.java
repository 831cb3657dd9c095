/*
 * Defers a Plugin auth call that takes two strings and a CallbackContext: opcode 0 refreshes, 1
 * logs out and 2 fetches a valid token. firstArg and secondArg reach every method in the order the
 * constructor received them, so swapping them at construction swaps them in every call.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;

public final class PluginStringTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final Plugin plugin;
    public final String firstArg;
    public final String secondArg;
    public final CallbackContext callback;

    /**
     * The opcode comes last, after the callback, unlike the sibling tasks that take the callback
     * before data.
     */
    public PluginStringTask(Plugin plugin, String firstArg, String secondArg, CallbackContext cb, int opcode) {
        this.opcode = opcode;
        this.plugin = plugin;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.callback = cb;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                Plugin.authRefresh(plugin, firstArg, secondArg, callback);
                break;
            case 1:
                Plugin.authLogout(plugin, firstArg, secondArg, callback);
                break;
            case 2:
                Plugin.getValidToken(plugin, firstArg, secondArg, callback);
                break;
            // Any opcode other than 0, 1 or 2 runs the bootstrap.
            default:
                Plugin.authBootstrap(plugin, firstArg, secondArg, callback);
                break;
        }
    }
}
