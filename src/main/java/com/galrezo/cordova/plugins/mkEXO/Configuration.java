package com.galrezo.cordova.plugins.mkEXO;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player settings read from the JSON the page passes to show, play and setStream. A null JSON
 * gives an empty configuration; the controller and items are never null.
 */
public class Configuration {

	private final JSONObject json;
	// Same instance on every call: mkPlayer writes into it.
	private final JSONObject controller;
	private final JSONArray items;

	public Configuration(JSONObject json) {
		this.json = json != null ? json : new JSONObject();
		JSONObject c = this.json.optJSONObject("controller");
		this.controller = c != null ? c : new JSONObject();
		JSONArray a = this.json.optJSONArray("items");
		this.items = a != null ? a : new JSONArray();
	}

	private String string(String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	private String text(String key) {
		return json.optString(key, "");
	}

	public Uri getUri() {
		String url = string("url");
		return url != null ? Uri.parse(url) : null;
	}

	public String getTitle() {
		return text("title");
	}

	public JSONObject getController() {
		return controller;
	}

	public JSONArray getItems() {
		return items;
	}

	public JSONArray getItemsTitle() {
		return json.optJSONArray("itemsTitle");
	}

	// Season and episode stay null when absent; the page sends "false" for a film.
	public String getSeason() {
		return string("season");
	}

	public String getEpisode() {
		return string("episode");
	}

	public String getStreamId() {
		return text("streamId");
	}

	public long getStartPositionMs() {
		return json.optLong("startPositionMs", 0L);
	}

	// Position and size in pixels; 0 or less lets the player compute them.
	public int getPositionLeftPlayer() {
		return json.optInt("positionLeftPlayer", 0);
	}

	public int getPositionTopPlayer() {
		return json.optInt("positionTopPlayer", 0);
	}

	public int getWidthPlayer() {
		return json.optInt("widthPlayer", 0);
	}

	public int getHieghtPlayer() {
		return json.optInt("hieghtPlayer", 0);
	}

	/** Label from the "errorStrings" object; "" when missing, so the caller's fallback applies. */
	public String getErrorString(String key) {
		JSONObject strings = json.optJSONObject("errorStrings");
		return strings != null && key != null ? strings.optString(key, "") : "";
	}

	public boolean getTrialExpire() {
		return json.optBoolean("trialExpire", false);
	}

	public String getOsBaseUrl() {
		return text("osBaseUrl");
	}

	public String getOsDeviceId() {
		return text("osDeviceId");
	}

	public String getOsLang() {
		return text("osLang");
	}

	public String getOsQuery() {
		return text("osQuery");
	}

	public String getOsUsername() {
		return text("osUsername");
	}

	public String getOsPassword() {
		return text("osPassword");
	}

	public String getOsTmdbId() {
		return text("osTmdbId");
	}

	public String getOsType() {
		return text("osType");
	}

	public String getOsYear() {
		return text("osYear");
	}

	public String getOsMsgNeedAccount() {
		return text("osMsgNeedAccount");
	}

	public String getOsMsgBadCredentials() {
		return text("osMsgBadCredentials");
	}

	public String getOsMsgQuotaExceeded() {
		return text("osMsgQuotaExceeded");
	}
}
