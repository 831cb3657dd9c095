package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import auth.AuthService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.AndroidKeyStoreStandIn;
import stubs.server.AuthSubtitlesServer;

/**
 * App mode, keystore and auth actions, called through Plugin.execute as Cordova's PluginManager
 * calls it (action, raw JSON arguments, a CallbackContext); the auth actions talk to the
 * sign-in server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginShellTest {

    /** An AppCompat activity to host the plugin, as CordovaActivity does. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** Keeps the first result the plugin sends. */
    static final class Callback extends CallbackContext {
        private final CountDownLatch sent = new CountDownLatch(1);
        private volatile PluginResult result;

        Callback() {
            super("mkEXO1", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (result == null) result = pluginResult;
            sent.countDown();
        }

        PluginResult await() throws InterruptedException {
            assertTrue("no result", sent.await(10, TimeUnit.SECONDS));
            return result;
        }
    }

    @Rule public TemporaryFolder data = new TemporaryFolder();

    private HostActivity activity;
    private Plugin plugin;
    private AuthSubtitlesServer server;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        plugin = new Plugin();
        plugin.privateInitialize("mkEXO", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        Path dir = data.getRoot().toPath();
        Files.writeString(dir.resolve("users.json"), "{\"alice\": {\"password\": \"s3cret\"}}");
        server = new AuthSubtitlesServer(dir, 3600).start();
        AuthService.configure(activity, server.baseUrl(), "device-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PluginResult call(String action, Object... args) throws Exception {
        Callback cb = new Callback();
        plugin.execute(action, new JSONArray(args).toString(), cb);
        return cb.await();
    }

    private static void assertOk(PluginResult r) {
        assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
    }

    private static void assertError(String prefix, PluginResult r) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        assertTrue(r.getStrMessage(), r.getStrMessage().startsWith(prefix));
    }

    private JSONObject session() throws Exception {
        PluginResult r = call("authGetSession");
        assertOk(r);
        return new JSONObject(r.getMessage());
    }

    private JSONObject login() throws Exception {
        PluginResult r = call("authLogin", "alice", "s3cret", "device-1", "app-key");
        assertOk(r);
        return new JSONObject(r.getMessage());
    }

    /* ---------------- app mode ---------------- */

    @Test
    public void getAppModeAnswersPhoneOnSmallScreen() throws Exception {
        PluginResult r = call("getAppMode");
        assertOk(r);
        assertEquals("true", r.getMessage());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void getAppModeAnswersNotPhoneOnLargeScreen() throws Exception {
        assertEquals("false", call("getAppMode").getMessage());
    }

    @Test
    public void setAppModeKeepsModeAndAppliesOrientation() throws Exception {
        assertOk(call("setAppMode", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getSharedPreferences("n7player_orientation", Context.MODE_PRIVATE).getBoolean("mobile_app", false));

        call("setAppMode", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.getSharedPreferences("n7player_orientation", Context.MODE_PRIVATE).getBoolean("mobile_app", true));
    }

    /* ---------------- keystore ---------------- */

    @Test
    public void keystoreEncryptThenDecryptGivesTheText() throws Exception {
        PluginResult enc = call("keystoreEncrypt", "pass wörd");
        assertOk(enc);
        String payload = enc.getStrMessage();
        assertFalse(payload.contains("pass"));
        PluginResult dec = call("keystoreDecrypt", payload, "uid-1");
        assertOk(dec);
        assertEquals("pass wörd", dec.getStrMessage());
    }

    @Test
    public void keystoreDecryptRefusesTamperedPayload() throws Exception {
        byte[] raw = android.util.Base64.decode(call("keystoreEncrypt", "secret").getStrMessage(), android.util.Base64.NO_WRAP);
        raw[raw.length - 1] ^= 1;
        String tampered = android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP);
        assertError("keystore_decrypt_failed", call("keystoreDecrypt", tampered, "uid-1"));
    }

    @Test
    public void keystoreWipeMakesOldPayloadsUnreadable() throws Exception {
        String payload = call("keystoreEncrypt", "secret").getStrMessage();
        assertOk(call("keystoreWipe"));
        assertError("keystore_decrypt_failed", call("keystoreDecrypt", payload, "uid-1"));
        // A new key is made on the next encryption.
        String again = call("keystoreEncrypt", "secret").getStrMessage();
        assertEquals("secret", call("keystoreDecrypt", again, "uid-1").getStrMessage());
    }

    /* ---------------- auth ---------------- */

    @Test
    public void authLoginKeepsTheSession() throws Exception {
        JSONObject s = login();
        assertTrue(s.getBoolean("isLoggedIn"));
        assertEquals("alice", s.getString("username"));
        assertEquals(s.getString("accessToken"), session().getString("accessToken"));
        assertTrue(AuthService.accountState(activity).getBoolean("isLoggedIn"));
    }

    @Test
    public void authLoginWithWrongPasswordFails() throws Exception {
        assertError("auth_login_failed", call("authLogin", "alice", "wrong", "device-1", "app-key"));
        assertFalse(session().getBoolean("isLoggedIn"));
    }

    @Test
    public void authGetValidTokenGivesSessionTokenOrEmpty() throws Exception {
        assertEquals("", call("authGetValidToken", "device-1", "app-key").getStrMessage());
        String access = login().getString("accessToken");
        PluginResult r = call("authGetValidToken", "device-1", "app-key");
        assertOk(r);
        assertEquals(access, r.getStrMessage());
    }

    @Test
    public void authRefreshReplacesTokensAndSpendsTheOldOne() throws Exception {
        JSONObject before = login();
        PluginResult r = call("authRefresh", "device-1", "app-key");
        assertOk(r);
        JSONObject after = new JSONObject(r.getMessage());
        assertNotEquals(before.getString("accessToken"), after.getString("accessToken"));
        assertNotEquals(before.getString("refreshToken"), after.getString("refreshToken"));

        // The server rotated the refresh token: the old one is refused and the session ends.
        assertOk(call("authImportTokens", before));
        assertError("auth_refresh_failed", call("authRefresh", "device-1", "app-key"));
        assertFalse(session().getBoolean("isLoggedIn"));
    }

    @Test
    public void authRefreshFromAnotherDeviceIsRefused() throws Exception {
        login();
        assertError("auth_refresh_failed", call("authRefresh", "device-2", "app-key"));
    }

    @Test
    public void authImportTokensThenExpiredTokenIsRefreshed() throws Exception {
        JSONObject s = login();
        call("authClearSession");
        s.put("expiresAt", System.currentTimeMillis() - 1000);
        PluginResult imported = call("authImportTokens", s);
        assertOk(imported);
        assertEquals("alice", new JSONObject(imported.getMessage()).getString("username"));

        String token = call("authGetValidToken", "device-1", "app-key").getStrMessage();
        assertNotEquals("", token);
        assertNotEquals(s.getString("accessToken"), token);
        assertEquals(token, session().getString("accessToken"));
    }

    @Test
    public void authImportTokensWithoutAccessTokenFails() throws Exception {
        assertError("auth_import_failed", call("authImportTokens", new JSONObject().put("username", "x")));
    }

    @Test
    public void authLogoutRevokesAndForgets() throws Exception {
        JSONObject s = login();
        PluginResult r = call("authLogout", "device-1", "app-key");
        assertOk(r);
        assertTrue(new JSONObject(r.getMessage()).getBoolean("revoked"));
        assertFalse(session().getBoolean("isLoggedIn"));
        assertFalse(AuthService.accountState(activity).getBoolean("isLoggedIn"));
        // The revoked refresh token no longer works.
        call("authImportTokens", s);
        assertError("auth_refresh_failed", call("authRefresh", "device-1", "app-key"));
    }

    @Test
    public void authClearSessionForgetsLocallyOnly() throws Exception {
        login();
        assertOk(call("authClearSession"));
        assertFalse(session().getBoolean("isLoggedIn"));
        assertEquals("", call("authGetValidToken", "device-1", "app-key").getStrMessage());
    }

    /* ---------------- unknown action ---------------- */

    @Test
    public void unknownActionIsInvalid() throws Exception {
        Callback cb = new Callback();
        assertFalse(plugin.execute("noSuchAction", "[]", cb));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), cb.await().getStatus());
    }
}
