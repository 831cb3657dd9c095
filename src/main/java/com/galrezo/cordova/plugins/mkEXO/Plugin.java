/*
 * Bridges Cordova JavaScript calls to a native video player, device-mode detection, DNS-over-HTTPS
 * settings, keystore crypto and an auth service. execute matches the action string and then does
 * one of three things: it answers at once, queues a task on the UI thread through runOnUi, or
 * hands blocking work to Cordova's thread pool. The public static methods forward to the private
 * do* handlers that do the real work. One static mkPlayer is shared by the player handlers: start
 * and play create it on first use and reconfigure it afterwards, while close, onDestroy and
 * onReset release it. Screen orientation follows a mobile-app flag that is resolved from shared
 * preferences or screen size and cached in a volatile field.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.tasks.PairRunnable;

import com.galrezo.cordova.plugins.mkEXO.cordova.DohDns;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {
	
	/**
	 * The one native player shared by all plugin instances; null means none exists. Player actions
	 * check it before use, and it is cleared by close, onDestroy and onReset.
	 */
	public static mkPlayer player;
	private static final String ORIENTATION_PREFS = "n7player_orientation";
	private static final String MOBILE_APP_KEY    = "mobile_app";
	/**
	 * Cached result of resolveMobileAppMode; null until first resolved or set. Volatile so a value
	 * written by setMobileAppMode on one thread is seen by orientation calls on another.
	 */
	private static volatile Boolean mobileAppMode = null;

	/**
	 * Applies the orientation for normal viewing, not fullscreen VOD: portrait in mobile-app mode
	 * and sensor landscape otherwise.
	 */
	public static void applyBaseOrientation(Activity activity) {
	    applyPlayerOrientation(activity, false);
	}

	/**
	 * Delegates directly to applyBaseOrientation, so startup and later resets pick the same
	 * orientation.
	 */
	public static void applyInitialOrientation(Activity activity) {
	    applyBaseOrientation(activity);
	}

	// Portrait in mobile-app mode, otherwise sensor landscape.
	public static void applyPlayerOrientation(Activity activity, boolean isVodFullscreen) {
	    // A null, finishing or destroyed activity is ignored, so no orientation request is made on
	    // a window that is going away.
	    if (activity == null) return;
	    if (activity.isFinishing() || activity.isDestroyed()) return;
	    int desired;
	    // Fullscreen VOD overrides mobile-app mode. A phone in mobile mode plays fullscreen VOD in
	    // sensor landscape and returns to portrait when applyBaseOrientation runs again.
	    if (resolveMobileAppMode(activity) && !isVodFullscreen) {
	        desired = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    } else {
	        desired = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	    }
	    // Requesting only on change avoids re-issuing an identical orientation request each time
	    // this runs.
	    if (activity.getRequestedOrientation() != desired) {
	        activity.setRequestedOrientation(desired);
	    }
	}

	/**
	 * Resolution order is the cache, then the persisted preference, then the screen-size
	 * heuristic; whichever answers is cached, so later preference edits made outside
	 * setMobileAppMode are not seen in this process. Example: with no saved key on a 360dp-wide
	 * phone, deviceIsPhone returns true and mobileAppMode becomes true.
	 */
	private static boolean resolveMobileAppMode(Activity activity) {
	    Boolean cached = mobileAppMode;
	    if (cached != null) return cached;
	    SharedPreferences prefs = activity.getSharedPreferences(ORIENTATION_PREFS, Activity.MODE_PRIVATE);
	    // contains is checked first because getBoolean's default cannot tell a stored false from
	    // an absent key.
	    if (prefs.contains(MOBILE_APP_KEY)) {
	        boolean value = prefs.getBoolean(MOBILE_APP_KEY, false);
	        mobileAppMode = value;
	        return value;
	    }
	    // The fallback is cached but not written to preferences, so a new process derives it again
	    // until setMobileAppMode stores an explicit choice.
	    boolean fallback = deviceIsPhone(activity);
	    mobileAppMode = fallback;
	    return fallback;
	}

	/**
	 * The cache is updated before the null check, so the in-memory mode changes even without an
	 * activity. With an activity, the choice is persisted asynchronously via apply and the base
	 * orientation is reapplied at once.
	 */
	public static void setMobileAppMode(Activity activity, boolean enabled) {
	    mobileAppMode = enabled;
	    if (activity == null) return;
	    SharedPreferences prefs = activity.getSharedPreferences(ORIENTATION_PREFS, Activity.MODE_PRIVATE);
	    prefs.edit().putBoolean(MOBILE_APP_KEY, enabled).apply();
	    applyBaseOrientation(activity);
	}

	/**
	 * Synchronized so two lifecycle callbacks cannot both close the same player. Any failure in
	 * close is swallowed so the field is still reset to null.
	 */
	private static synchronized void clearPlayer() {
	    if (player != null) {
	        try {
	            player.close();
	        } catch (Throwable t) {
	            
	        }
	        player = null;
	    }
	}

	/**
	 * Runs two independent probes: the current UI mode type, then the leanback and Fire TV system
	 * features. Each has its own catch, so a failure in the first still lets the second run. The
	 * result is false only when neither probe reports a TV.
	 */
	public static boolean deviceIsTelevision(Activity activity) {
	    if (activity == null) return false;
	    try {
	        UiModeManager umm = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
	        if (umm != null && umm.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
	            return true;
	        }
	    } catch (Exception e) {  }
	    try {
	        PackageManager pm = activity.getPackageManager();
	        if (pm != null) {
	            if (pm.hasSystemFeature("android.software.leanback")) return true;
	            if (pm.hasSystemFeature("amazon.hardware.fire_tv"))   return true;
	        }
	    } catch (Exception e) {  }
	    return false;
	}

	/**
	 * Televisions are excluded first, whatever their size. Otherwise the 600dp smallest-width
	 * threshold decides: 599dp counts as a phone and 600dp does not.
	 */
	public static boolean deviceIsPhone(Activity activity) {
	    if (activity == null) return false;
	    if (deviceIsTelevision(activity)) return false;
	    android.content.res.Configuration cfg = activity.getResources().getConfiguration();
	    return cfg.smallestScreenWidthDp < 600;
	}

	/**
	 * Dispatches on the action name. Quick queries and DNS settings answer synchronously, and view
	 * and player actions run on the UI thread via runOnUi. Keystore, auth and TMDB calls go to
	 * Cordova's thread pool, so crypto and network work stays off the thread that called execute.
	 * Returning false lets Cordova report the call as an invalid action; no callback is sent from
	 * here.
	 */
	@Override
	public boolean execute(final String action,
						   final JSONArray args,
						   final CallbackContext callbackContext) {
		JSONObject data;
		final String msg;
		try {
			// Reports the hardware-derived phone check, not the stored mobile-app flag, so it can
			// differ after setAppMode has overridden the mode.
			if (action.equals("getAppMode")) {
			  Activity act = cordova.getActivity();
			  boolean phone = deviceIsPhone(act);
			  callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, phone));
			  return true;
			}
			else if (action.equals("restartApp")) {
				runOnUi(new PluginCallTask(this, callbackContext, 0));
				return true;
			}
			else if (action.equals("dnsSetProvider")) {
				// A missing argument passes null to setFournisseur. The reply is whatever
				// getFournisseur returns afterwards, so the caller sees the provider actually in
				// effect.
				String id = args.optString(0, null);
		    	DohDns.setFournisseur(id);
		    	callbackContext.success(DohDns.getFournisseur());
		    	return true;
			}
			else if (action.equals("dnsSetEnabled")) {
				// With no argument this enables DNS. The reply is 1 or 0 from estActif after the
				// change, not the requested value.
				boolean on = args.optBoolean(0, true);
		    	DohDns.setActif(on);
		    	callbackContext.success(DohDns.estActif() ? 1 : 0);
		    	return true;
			}
			else if (action.equals("dnsGetState")) {
				// put can throw JSONException, which reaches the outer catch and becomes a
				// JSON_EXCEPTION result.
				JSONObject st = new JSONObject();
		    	st.put("enabled", DohDns.estActif());
		    	st.put("provider", DohDns.getFournisseur());
		    	st.put("providers", new JSONArray(DohDns.fournisseursDisponibles()));
		    	callbackContext.success(st);
		    	return true;
			}
			else if (action.equals("dnsClearCache")) {
				DohDns.viderCache();
		    	callbackContext.success();
		    	return true;
			}
			else if (action.equals("clearTrialMode")) {
				runOnUi(new PluginCallTask(this, callbackContext, 1));
				return true;
			}
			else if (action.equals("setAppMode")) {
				// Defaults to false (not mobile) when the argument is missing or not a boolean.
				final boolean mobile = args.optBoolean(0, false);
				runOnUi(new ViewFlagTask(this, mobile, callbackContext));
				return true;
			}
			else if (action.equals("show")) {
				runOnUi(new PluginArrayTask(this, this, args, callbackContext));
				return true;
			}
			else if (action.equals("showLive")) {
				// Player actions check player here on the calling thread, and their handlers check
				// it again on the UI thread, since the player can be closed in between.
				if (player == null) return false;
				runOnUi(new BannerLayoutTask(this, callbackContext, args, 3));
				return true;
			}
			else if (action.equals("toggleFullscreen")) {
				if (player == null) return false;
				runOnUi(new PluginCallTask(this, callbackContext, 5));
				return true;
			}
			else if (action.equals("getFullscreen")) {
				if (player == null) return false;
				runOnUi(new PluginCallTask(this, callbackContext, 6));
				return true;
			}
			else if (action.equals("")) {
				runOnUi(new PluginArrayTask(this, args, this, callbackContext));
				return true;
			}
			else if (action.equals("setStream")) {
				if (player == null) return false;
				final String url = args.optString(0, null);
				final JSONObject config = args.optJSONObject(0);
				final JSONObject controller = args.optJSONObject(1);
				runOnUi(() -> {
					// Re-checked inside the UI task because close may have run after the check
					// made in execute.
					if (player == null) {
						new CallbackResponse(callbackContext)
								.send(PluginResult.Status.NO_RESULT, false);
						return;
					}
					// A URL string in the first slot keeps the player's configuration.
					if (config != null) player.setConfig(new Configuration(config));
					player.setFirstLoadVod(true);
					player.setStream(Uri.parse(url), controller);
					new CallbackResponse(callbackContext)
							.send(PluginResult.Status.NO_RESULT, true);
				});
				return true;
			}
			else if (action.equals("stop")) {
				if (player == null) return false;
				runOnUi(new PluginCallTask(this, callbackContext, 7));
				return true;
			}
			else if (action.equals("showController")) {
				if (player == null) return false;
				runOnUi(new PluginCallTask(this, callbackContext, 4));
				return true;
			}
			else if (action.equals("hideController")) {
				if (player == null) return false;
				runOnUi(new PluginCallTask(this, callbackContext, 8));
				return true;
			}
			else if (action.equals("showMenu")) {
				if (player == null) return false;
				runOnUi(new PluginCallTask(this, callbackContext, 9));
				return true;
			}
			else if (action.equals("showToast")) {
				// If the first argument is not an object, optJSONObject returns null and the
				// resulting NullPointerException lands in the outer catch as JSON_EXCEPTION; a
				// missing msg key does the same through getString.
				msg = args.optJSONObject(0).getString("msg");
				runOnUi(new MixedActionTask(this, this, msg, callbackContext, 1));
				return true;
			}
			else if (action.equals("setController")) {
				if (player == null) return false;
				data = args.optJSONObject(0);
				runOnUi(new PluginJsonTask(this, callbackContext, data));
				return true;
			}
			else if (action.equals("close")) {
				if (player == null) return false;
				runOnUi(new PluginCallTask(this, callbackContext, 10));
				return true;
			}
			else if (action.equals("keystoreEncrypt")) {
				// For the keystore and auth calls below, missing arguments become empty strings
				// rather than null.
				final String plain = args.optString(0, "");
				cordova.getThreadPool().execute(new PairRunnable(plain, 4, callbackContext));
				return true;
			}
			else if (action.equals("keystoreDecrypt")) {
				final String payload = args.optString(0, "");
		    final String uid = args.optString(1, "");
		    cordova.getThreadPool().execute(new BannerLayoutTask(payload, uid, callbackContext, 4));
		    return true;
			}
			else if (action.equals("keystoreWipe")) {
				cordova.getThreadPool().execute(new DispatchRunnable(1, callbackContext));
		  	return true;
			}
			else if (action.equals("authLogin")) {
				final String username = args.optString(0, "");
    		final String password = args.optString(1, "");
    		final String deviceId = args.optString(2, "");
    		final String appKey   = args.optString(3, "");
    		// Runs login off the calling thread. Any Throwable, including runtime errors, becomes
    		// an error string prefixed auth_login_failed, so the JavaScript side always gets a
    		// reply.
    		cordova.getThreadPool().execute(() -> {
        		try {
            		Activity act = cordova.getActivity();
            		JSONObject out = auth.AuthService.login(act, username, password, deviceId, appKey);
            		callbackContext.success(out);
        		} 
        		catch (Throwable t) {
    					callbackContext.error("auth_login_failed: " + t.getMessage());
        		}
    		});
    		return true;
			}
			else if (action.equals("authRefresh")) {
				final String did = args.optString(0, "");
        final String key = args.optString(1, "");
        cordova.getThreadPool().execute(new PluginStringTask(this, did, key, callbackContext, 0));
        return true;
			}
			else if (action.equals("authLogout")) {
				final String logoutDeviceId = args.optString(0, "");
        final String logoutAppKey = args.optString(1, "");
        cordova.getThreadPool().execute(new PluginStringTask(this, logoutDeviceId, logoutAppKey, callbackContext, 1));
        return true;
			}
			else if (action.equals("authSaveOAuth")) {
				// getJSONObject throws when the first argument is missing or not an object.
				// Catching here answers with a specific error and still returns true, so the outer
				// JSON_EXCEPTION path is not taken.
				try {
            		final JSONObject oauthCreds = args.getJSONObject(0);
            		cordova.getThreadPool().execute(new PluginJsonTask(this, oauthCreds, callbackContext, 0));
        		} 
        		catch (Throwable t) {
            		callbackContext.error("auth_save_oauth_bad_args: " + t.getMessage());
        		}
        		return true;
			}
			else if (action.equals("authGetValidToken")) {
				final String gvtDeviceId = args.optString(0, "");
        final String gvtAppKey = args.optString(1, "");
        cordova.getThreadPool().execute(new PluginStringTask(this, gvtDeviceId, gvtAppKey, callbackContext, 2));
        return true;
			}
			else if (action.equals("authBootstrap")) {
				final String bootstrapDeviceId = args.optString(0, "");
        final String bootstrapAppKey = args.optString(1, "");
        cordova.getThreadPool().execute(new PluginStringTask(this, bootstrapDeviceId, bootstrapAppKey, callbackContext, 3));
        return true;
			}
			else if (action.equals("authGetSession")) {
				cordova.getThreadPool().execute(new PluginCallTask(this, callbackContext, 2));
        return true;
			}
			else if (action.equals("authImportTokens")) {
				// Same argument handling as authSaveOAuth: a non-object first argument is answered
				// with its own error prefix instead of the generic JSON failure.
				try {
            		final JSONObject importData = args.getJSONObject(0);
            		cordova.getThreadPool().execute(new PluginJsonTask(this, importData, callbackContext, 1));
        		} 
        		catch (Throwable t) {
            		callbackContext.error("auth_import_bad_args: " + t.getMessage());
        		}
        		return true;
			}
			else if (action.equals("authClearSession")) {
				cordova.getThreadPool().execute(new PluginCallTask(this, callbackContext, 3));
        return true;
			}
			else if (action.equals("")) {
				final String tmdbPath = args.optString(0, "");
		    final JSONObject tmdbQuery = args.optJSONObject(1);
		    cordova.getThreadPool().execute(new BannerLayoutTask(tmdbPath, tmdbQuery, callbackContext, 2));
		    return true;
			}
			// Unknown action names get an explicit INVALID_ACTION result, and false is returned.
			new CallbackResponse(callbackContext).send(PluginResult.Status.INVALID_ACTION, false);
			return false;
		} 
		catch (Exception e) {
			new CallbackResponse(callbackContext).send(PluginResult.Status.JSON_EXCEPTION, false);
			return false;
		}
	}
	
	/**
	 * The public static methods from here down forward their arguments unchanged to the matching
	 * do* handler, whether instance or static, and add no checks of their own.
	 */
	public static void start(Plugin context, Plugin plugin, JSONArray args, CallbackContext callbackContext) {
		context.doStartPlayer(plugin, args, callbackContext);
	}
	
	public static void play(Plugin context, Plugin plugin, JSONArray args, CallbackContext callbackContext) {
		context.doPlayVod(args, plugin, callbackContext);
	}
	
	public static void show(Plugin context, CallbackContext callbackContext, JSONArray args) {
		doShowLive(context, callbackContext, args);
	}
	
	public static void stop(Plugin context, CallbackContext callbackContext) {
		doStopPlayer(context, callbackContext);
	}
	
	public static void showMenu(Plugin context, CallbackContext callbackContext) {
		doShowMenu(context, callbackContext);
	}
	
	public static void showController(Plugin context, CallbackContext callbackContext) {
		doShowController(context, callbackContext);
	}
	
	public static void hideController(Plugin context, CallbackContext callbackContext) {
		doHideController(context, callbackContext);
	}
	
	public static void toggleFullscreen(Plugin context, CallbackContext callbackContext) {
		doToggleFullscreen(context, callbackContext);
	}
	
	public static void getFullscreen(Plugin context, CallbackContext callbackContext) {
		doGetFullscreen(context, callbackContext);
	}
	
	public static void showToast(Plugin context, Plugin plugin, String msg, CallbackContext callbackContext) {
		context.doShowToast(plugin, msg, callbackContext);
	}
	
	public static void clearTrialMode(Plugin context, CallbackContext callbackContext) {
		doClearTrialMode(context, callbackContext);
	}
	
	public static void recreateActivity(Plugin context, CallbackContext callbackContext) {
		context.doRecreateActivity(callbackContext);
	}
	
	public static void setController(Plugin context, CallbackContext callbackContext, JSONObject data) {
		doSetController(context, callbackContext, data);
	}
	
	public static void applyAppMode(Plugin context, final boolean mobile, final CallbackContext callbackContext) {
		context.doApplyAppMode(mobile, callbackContext);
    }
	
	public static void encryptKeystore(String data, CallbackContext callbackContext) {
		doEncryptKeystore(data, callbackContext);
	}
	
	public static void decryptKeystore(String payload, String uid, CallbackContext callbackContext) {
		doDecryptKeystore(payload, uid, callbackContext);
	}
	
	public static void wipeKeystore(CallbackContext callbackContext) {
		doWipeKeystore(callbackContext);
	}

	public static void authRefresh(final Plugin context, final String did, final String appKey, final CallbackContext cb) {
        context.doAuthRefresh(did, appKey, cb);
    }
	
    public static void authLogout(Plugin context, String did, String appKey, CallbackContext cb) {
        context.doAuthLogout(did, appKey, cb);
    }
	
    public static void saveOAuth(Plugin context, CallbackContext cb, JSONObject oauth) {
        context.doSaveOAuth(oauth, cb);
    }
	
    public static void getValidToken(Plugin context, String did, String appKey, CallbackContext cb) {
        context.doGetValidToken(did, appKey, cb);
    }
	
    public static void authBootstrap(Plugin context, String did, String appKey, CallbackContext cb) {
        context.doAuthBootstrap(did, appKey, cb);
    }
	
    public static void getAuthSession(Plugin context, CallbackContext cb) {
        context.doGetAuthSession(cb);
    }
	
    public static void importTokens(Plugin context, CallbackContext cb, JSONObject root) {
        context.doImportTokens(root, cb);
    }
		
	public static void clearAuthSession(Plugin context, CallbackContext cb) {
        context.doClearAuthSession(cb);
    }
	
	public static void getTmdbData(String path, JSONObject qs, CallbackContext callbackContext) {
		doGetTmdbData(path, qs, callbackContext);
	}
	
	public static void closePlayer(Plugin context, CallbackContext callbackContext) {
		doClosePlayer(context, callbackContext);
	}

	/**
	 * Recreation is skipped for a finishing activity, and any failure is swallowed. The callback
	 * gets NO_RESULT in every case, before the new activity exists.
	 */
	private void doRecreateActivity(CallbackContext callbackContext) {
		final Activity activity = cordova.getActivity();
		if (activity != null && !activity.isFinishing()) {
	    try { activity.recreate(); } 
			catch (Throwable t) {  }
		}
		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
	}
	
	/**
	 * Without a player this does nothing, and the reply is the same whether or not a player
	 * existed.
	 */
	private static void doClearTrialMode(Plugin context, CallbackContext callbackContext) {
		if (player != null) {
	    	try { player.clearTrialMode(); } catch (Throwable t) { }
		}
		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
	}

	/**
	 * Persists and applies the mode through setMobileAppMode, then echoes the requested value back
	 * as an OK result.
	 */
	private void doApplyAppMode(boolean mobile, CallbackContext callbackContext) {
		setMobileAppMode(cordova.getActivity(), mobile);
		new CallbackResponse(callbackContext).send(PluginResult.Status.OK, mobile);
	}
	
	/**
	 * This and the following simple UI handlers reply false when no player exists and true after
	 * forwarding the call.
	 */
	private static void doShowController(Plugin context, CallbackContext callbackContext) {
		if (player == null) {
	      new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
	      return;
	    }
	    player.showController();
	    new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
	}
	
	private static void doHideController(Plugin context, CallbackContext callbackContext) {
		if (player == null) {
	      new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
	      return;
	    }
	    player.hideController(true);
	    new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
	}
	
	private static void doShowMenu(Plugin context, CallbackContext callbackContext) {
	    if (player == null) {
	      new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
	      return;
	    }
	    player.showMenu();
	    new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
	}
	
	/**
	 * With no player, the message goes to an in-app banner on the current activity instead, so it
	 * is shown either way and the reply is always true.
	 */
	private void doShowToast(Plugin plugin, String msg, CallbackContext callbackContext) {
		if (player != null) 
	  	player.showToast(msg);
	  else
	  	AppMessageBanner.show(cordova.getActivity(), null, msg);
		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
	}

	private static void doSetController(Plugin context, CallbackContext callbackContext, JSONObject data) {
		if (player == null) {
			new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
	    	return;
		}
		player.setController(data);
		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
	}

	/**
	 * Reads the field once into a local, so the close and the null check act on the same player.
	 * The field is cleared only if it still holds that player, which leaves any player created
	 * meanwhile alone. Both branches reply OK with false.
	 */
	private static void doClosePlayer(Plugin context, CallbackContext callbackContext) {
	    mkPlayer current = player;
	    if (current == null) {
	      new CallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
	      return;
	    }
	    try { current.close(); } catch (Throwable t) {  }
	    if (player == current) player = null;
	    new CallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
	}

	/**
	 * Any Throwable becomes an error string with the exception message appended; a null message
	 * yields the literal text null after the prefix.
	 */
	private static void doEncryptKeystore(String data, CallbackContext callbackContext) {
		try {
	    	String b64 = KeystoreCrypto.encrypt(data);
	    	callbackContext.success(b64);
	    } 
			catch (Throwable t) {
    		callbackContext.error("keystore_encrypt_failed: " + t.getMessage());
	    }
	}

	private static void doDecryptKeystore(String payload, String uid, CallbackContext callbackContext) {
		try {
    		String plain = KeystoreCrypto.decrypt(payload, uid);
    		callbackContext.success(plain);
		} 
		catch (Throwable t) {
    		callbackContext.error("keystore_decrypt_failed: " + t.getMessage());
		}
	}

	private static void doWipeKeystore(CallbackContext callbackContext) {
		try {
    		KeystoreCrypto.wipe();
    		callbackContext.success();
		} 
		catch (Throwable t) {
    		callbackContext.error("keystore_wipe_failed: " + t.getMessage());
		}
	}

	private void doAuthRefresh(String did, String appKey, CallbackContext cb) {
		try {
    		Activity a = cordova.getActivity();
    		JSONObject out;
    		// Refreshes are serialized on AuthService.refreshLock, so concurrent refresh calls
    		// from the thread pool never run at once. The reply is sent after the lock is
    		// released.
    		synchronized (auth.AuthService.refreshLock) {
        		out = auth.AuthService.refresh(a, did, appKey);
    		}
			cb.success(out);
		} 
		catch (Throwable t) {
    		cb.error("auth_refresh_failed: " + t.getMessage());
		}
	}
	
	private void doAuthLogout(String did, String appKey, CallbackContext cb) {
		try {
    		Activity a = cordova.getActivity();
    		JSONObject out = auth.AuthService.logout(a, did, appKey);
    		cb.success(out);
		} 
		catch (Throwable t) {
    		cb.error("auth_logout_failed: " + t.getMessage());
		}
	}
		
	private void doSaveOAuth(JSONObject oauth, CallbackContext cb) {
		try {
	    	Activity a = cordova.getActivity();
	    	JSONObject r = auth.AuthService.saveOAuth(a, oauth);
	    	cb.success(r);
		} 
		catch (Throwable t) {
	    	cb.error("auth_save_oauth_failed: " + t.getMessage());
		}
	}

	private void doGetValidToken(String did, String appKey, CallbackContext cb) {
		try {
    		Activity a = cordova.getActivity();
   			// A null token is sent as an empty string, so the caller always receives a string.
   			String tok = auth.AuthService.getValidToken(a, did, appKey);
   			if (tok != null) cb.success(tok);
			else             cb.success("");
		} 
		catch (Throwable t) {
    		cb.error("auth_get_valid_token_failed: " + t.getMessage());
		}
	}

	private void doAuthBootstrap(String did, String appKey, CallbackContext cb) {
		try {
    		Activity a = cordova.getActivity();
    		// hasSession is true exactly when getValidToken returns a non-null token. An exception
    		// from it goes to the error callback instead of reporting false.
    		boolean hasSession = auth.AuthService.getValidToken(a, did, appKey) != null;
    		JSONObject result = new JSONObject();
    		result.put("", hasSession);
			cb.success(result);
		} 
		catch (Throwable t) {
    		cb.error("auth_bootstrap_failed: " + t.getMessage());
		}
	}

	private void doGetAuthSession(CallbackContext cb) {
		try {
			Activity a = cordova.getActivity();
    		JSONObject out = auth.AuthService.getSession(a);
    		cb.success(out);
		} 
		catch (Throwable t) {
    		cb.error("auth_get_session_failed: " + t.getMessage());
		}
	}
	
	private void doImportTokens(JSONObject root, CallbackContext cb) {
		try {
    		Activity a = cordova.getActivity();
    		JSONObject out = auth.AuthService.importTokens(a, root);
    		cb.success(out);
		} 
		catch (Throwable t) {
    		cb.error("auth_import_failed: " + t.getMessage());
		}
	}

	private void doClearAuthSession(CallbackContext cb) {
		try {
    		Activity a = cordova.getActivity();
    		auth.AuthService.clearSession(a);
    		JSONObject ok;
			// If building the reply object fails, an empty object is sent, so a clear that worked
			// still answers success.
			try { ok = new JSONObject().put("", true); } catch (Throwable e) { ok = new JSONObject(); }
    		cb.success(ok);
		} 
		catch (Throwable t) {
    		cb.error("auth_clear_session_failed: " + t.getMessage());
		}
	}

	private static void doGetTmdbData(String path, JSONObject qs, CallbackContext callbackContext) {
		try {
    		// A null body from tmdbGet is sent as an empty string.
    		String json = auth.AuthService.tmdbGet(path, qs);
    		callbackContext.success(json == null ? "" : json);
		} 
		catch (Throwable t) {
    		callbackContext.error("tmdb_get_failed: " + t.getMessage());
		}
	}

    private void doStartPlayer(Plugin plugin, JSONArray args, CallbackContext callbackContext) {
    	// Read before any creation, so a brand-new player starts with fullscreen false. On reuse,
    	// a player coming from VOD drops fullscreen while a live player keeps its current state.
    	boolean fullScreen = (player != null) ? player.isFullscreen() : false;
		JSONObject config = args.optJSONObject(0);
		String currentPlayer = config != null ? config.optString("currentPlayer", "") : "";
		// The first call builds the player and createPlayer starts it. Later calls reconfigure the
		// existing instance and start playback through play_fullscreen instead.
		if (player == null) {
		    try {
		      player = new mkPlayer(new Configuration(config), cordova.getActivity(), callbackContext, webView);
		      player.setFullscreen(fullScreen);
			  player.setVodPlayer(false);
			  player.setFirstLoadVod(true);
			  player.setVlcPlayer(currentPlayer != null && currentPlayer.equalsIgnoreCase(""));
		      player.setCurrentPlayer(currentPlayer);
			  player.setReplay(false);
		      player.createPlayer();
		    } catch (Exception e) {
		      callbackContext.error("show_failed: " + e.getMessage());
		      return;
		    }
		}
	    else {
	      try {
	        player.setConfig(new Configuration(config));
			player.setFullscreen(player.isVodPlayer() ? false : fullScreen);
			player.setVodPlayer(false);
			player.setFirstLoadVod(true);
			player.setVlcPlayer(currentPlayer != null && currentPlayer.equalsIgnoreCase(""));
		    player.setCurrentPlayer(currentPlayer);
			player.setReplay(false);
		    // url, logo and title are required here. A missing key makes getString throw and a
		    // null config throws too; both are reported as show_failed with no success reply.
		    player.play_fullscreen(config.getString("url"), config.getString("logo"), config.getString("title"));
	      } 
		  catch (Exception e) {
		    callbackContext.error("show_failed: " + e.getMessage());
		    return;
		  }
	    }
		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
	    return;
    }

	/**
	 * Any exception from showLive is ignored, so the reply is true whenever a player exists.
	 */
	private static void doShowLive(Plugin context, CallbackContext callbackContext, JSONArray args) {
    	if (player == null) {
     		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
	      	return;
		}
    	try { player.showLive(args.optJSONObject(0)); } catch (Exception ignored) { }
    	new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
    }

	private static void doToggleFullscreen(Plugin context, CallbackContext callbackContext) {
		if (player == null) {
      		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
      		return;
		}
	    // If toggleFullscreen throws, the payload stays empty and an OK result is still sent.
	    JSONObject payload = new JSONObject();
	    try {
	      player.toggleFullscreen();
	      payload.put("fullScreen", player.isFullscreen());
	    } 
		catch (Exception ignored) { }
	    new CallbackResponse(callbackContext).send(PluginResult.Status.OK, payload, true);
	}

	private static void doGetFullscreen(Plugin context, CallbackContext callbackContext) {
		if (player == null) {
      		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
      		return;
		}
	    JSONObject payload = new JSONObject();
	    try { payload.put("fullScreen", player.isFullscreen()); } catch (Exception ignored) {  }
	    new CallbackResponse(callbackContext).send(PluginResult.Status.OK, payload, true);
	}

    private void doPlayVod(JSONArray args, Plugin plugin, CallbackContext callbackContext) {
		JSONObject config = args.optJSONObject(0);
		// replay defaults to false when config is null or lacks the key.
		boolean replay = config != null ? config.optBoolean("replay", false) : false;
		String currentPlayer = config != null ? config.optString("currentPlayer", "") : "";
		if(player == null){
		    try {
		      player = new mkPlayer(new Configuration(config), cordova.getActivity(), callbackContext, webView);
		      player.setConfig(new Configuration(config));
		      // VOD forces fullscreen and the VOD flag in both branches, unlike doStartPlayer,
		      // which keeps or drops the previous fullscreen state.
		      player.setFullscreen(true);
			  player.setVodPlayer(true);
			  player.setFirstLoadVod(true);
			  player.setVlcPlayer(currentPlayer != null && currentPlayer.equalsIgnoreCase(""));
		      player.setCurrentPlayer(currentPlayer);
			  player.setReplay(replay);
		      player.createPlayer();
		    } catch (Exception e) {
		      callbackContext.error("play_failed: " + e.getMessage());
		      return;
		    }
		}
		else{
	      try {
	        player.setConfig(new Configuration(config));
	        player.setFullscreen(true);
			player.setVodPlayer(true);
			player.setFirstLoadVod(true);
		 	player.setVlcPlayer(currentPlayer != null && currentPlayer.equalsIgnoreCase(""));
			player.setCurrentPlayer(currentPlayer);
			player.setReplay(replay);
	        // As in doStartPlayer, reuse needs url, logo and title; a missing key or a null config
	        // ends as play_failed.
	        player.play_fullscreen(config.getString("url"), config.getString("logo"), config.getString("title"));
	      } 
		  catch (Exception e) {
		    callbackContext.error("play_failed: " + e.getMessage());
		    return;
		  }
	    }
		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
      	return;
    }
	
	private static void doStopPlayer(Plugin context, CallbackContext callbackContext) {
		if (player == null) {
		    new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, false);
		    return;
		}
		player.stop();
		new CallbackResponse(callbackContext).send(PluginResult.Status.NO_RESULT, true);
  	}  
  
    /**
     * Checks only the UI mode type, a narrower test than deviceIsTelevision, which also checks the
     * leanback and Fire TV features.
     */
    public boolean getAndroidTv() {
    	UiModeManager umm =
    	(UiModeManager) cordova.getActivity().getSystemService(Context.UI_MODE_SERVICE);
    	return umm.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }
	
	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
    }
	
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
    }
	
	@Override
	public void onDestroy() {
		// Releases the shared player before the plugin is torn down.
		clearPlayer();
		super.onDestroy();
	}
	
	@Override
	public void onReset(){
		// Cordova calls onReset when the WebView navigates or reloads, so the native player from
		// the previous page is closed here.
		clearPlayer();
        super.onReset();
    }
	
	/**
	 * Tasks are posted only when an activity exists and is still live. Otherwise the runnable is
	 * dropped and its callback receives no result.
	 */
	private void runOnUi(Runnable r) {
		final Activity act = (cordova != null) ? cordova.getActivity() : null;
		if (act != null && !act.isFinishing() && !act.isDestroyed()) {
			act.runOnUiThread(r);
		}
	}

}
