/*
 * Sends a Cordova plugin result with a status and optional JSON payload, doing nothing when built
 * without a callback context.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class CallbackResponse {

	private CallbackContext callbackContext;

	public CallbackResponse(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	public void send(PluginResult.Status status, boolean keepCallback) {
		if (callbackContext == null) return;
		PluginResult pluginResult = new PluginResult(status);
		// keepCallback true leaves the JavaScript callback open for further results, as for
		// repeated events; false ends it.
		pluginResult.setKeepCallback(keepCallback);
		callbackContext.sendPluginResult(pluginResult);
	}

	public void send(PluginResult.Status status, JSONObject message, boolean keepCallback) {
		if (callbackContext == null) return;
		PluginResult pluginResult = new PluginResult(status, message);
		pluginResult.setKeepCallback(keepCallback);
		callbackContext.sendPluginResult(pluginResult);
	}
	
}
