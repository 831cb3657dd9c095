/*
 * Each test sends plugin actions through AppDriver, passing the action name and its arguments as a
 * JSON array string, and reads back the result string that call() and ok() reduce to a status and
 * payload. setUp starts fresh LocalServers and a fresh AppDriver for every test, and tearDown
 * closes the servers. DohDns keeps its provider and enabled flag in static state, so the DNS test
 * puts them back in a finally block. The auth tests chain actions in order: login or import, then
 * refresh, get-token, logout or clear, each checked through authGetSession.
 */
package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import auth.AuthService;

import com.caltator.AppDriver;
import com.caltator.LocalServers;
import com.galrezo.cordova.plugins.mkEXO.cordova.DohDns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App mode, DNS, keystore and auth actions, sent through Cordova's bridge as the page sends them;
 * the auth actions talk to LocalServers' sign-in server (stubs/test/data/auth).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginShellTest {

    private LocalServers servers;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        servers = new LocalServers();
        app = new AppDriver(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        servers.close();
    }

    /** The result the page gets: its status, a space, then its payload. */
    private String call(String action, Object... args) throws Exception {
        String r = app.call(action, new JSONArray(args).toString());
        assertNotNull("no result for " + action, r);
        // Looks for the first space at or after index 7, the length of "result ", and keeps what
        // follows it. A raw string "result abc OK true" gives "OK true". If no space is found,
        // indexOf gives -1 and the whole string is returned.
        return r.substring(r.indexOf(' ', "result ".length()) + 1);
    }

    /** The payload of a result that must be OK. */
    private String ok(String action, Object... args) throws Exception {
        String r = call(action, args);
        assertTrue(r, r.startsWith("OK "));
        // Drops the three characters of "OK ", so an "OK true" result yields "true".
        return r.substring(3);
    }

    private static void assertError(String prefix, String result) {
        // The error code must follow "ERROR " directly, so a prefix like "auth_login_failed" is
        // matched against the start of the payload.
        assertTrue(result, result.startsWith("ERROR " + prefix));
    }

    private JSONObject session() throws Exception {
        return new JSONObject(ok("authGetSession"));
    }

    private JSONObject login() throws Exception {
        return new JSONObject(ok("authLogin", "demo", "demo-pass", "device-1", "app-key"));
    }

    /* ---------------- app mode ---------------- */

    @Test
    public void getAppModeAnswersPhoneOnSmallScreen() throws Exception {
        // Relies on Robolectric's default display configuration, under which the action answers
        // "true".
        assertEquals("true", ok("getAppMode"));
    }

    @Test
    public void setAppModeKeepsModeAndAppliesOrientation() throws Exception {
        ok("setAppMode", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        // The preference is read with a default of false, so true here proves the flag was
        // actually written.
        assertTrue(app.activity.getSharedPreferences("n7player_orientation", Context.MODE_PRIVATE).getBoolean("mobile_app", false));

        ok("setAppMode", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        // The default is now true, so false proves the second call overwrote the stored flag
        // rather than leaving it unset.
        assertFalse(app.activity.getSharedPreferences("n7player_orientation", Context.MODE_PRIVATE).getBoolean("mobile_app", true));
    }

    /* ---------------- DNS over HTTPS ---------------- */

    @Test
    public void dnsActionsTakeEveryListedProviderButKeepItOnAnUnknownOne() throws Exception {
        // The provider and enabled flag are static in DohDns and outlive this test, so finally
        // resets them whatever the asserts do.
        try {
            JSONArray providers = new JSONObject(ok("dnsGetState")).getJSONArray("providers");
            for (int i = 0; i < providers.length(); i++) {
                // Each listed provider must be accepted and echoed back as the new provider.
                assertEquals(providers.getString(i), ok("dnsSetProvider", providers.getString(i)));
            }
            // After the loop the current provider is the last one listed, so an unknown name must
            // leave that one in place.
            assertEquals(providers.getString(providers.length() - 1), ok("dnsSetProvider", "nope"));
            // Disabling answers "0", and the next state read must report enabled as false.
            assertEquals("0", ok("dnsSetEnabled", false));
            assertFalse(new JSONObject(ok("dnsGetState")).getBoolean("enabled"));
        } finally {
            DohDns.setFournisseur(DohDns.FOURNISSEUR_CLOUDFLARE);
            DohDns.setActif(true);
        }
    }

    /* ---------------- keystore ---------------- */

    @Test
    public void keystoreEncryptThenDecryptGivesTheText() throws Exception {
        String payload = ok("keystoreEncrypt", "pass wörd");
        // The ciphertext must not contain the plaintext, not even its first word.
        assertFalse(payload.contains("pass"));
        // Decryption takes a second argument, here "uid-1", along with the payload.
        assertEquals("pass wörd", ok("keystoreDecrypt", payload, "uid-1"));
    }

    @Test
    public void keystoreDecryptRefusesTamperedPayload() throws Exception {
        byte[] raw = android.util.Base64.decode(ok("keystoreEncrypt", "secret"), android.util.Base64.NO_WRAP);
        // Flips the lowest bit of the last decoded byte, so decryption must fail instead of
        // returning changed text.
        raw[raw.length - 1] ^= 1;
        String tampered = android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP);
        assertError("keystore_decrypt_failed", call("keystoreDecrypt", tampered, "uid-1"));
    }

    @Test
    public void keystoreWipeMakesOldPayloadsUnreadable() throws Exception {
        String payload = ok("keystoreEncrypt", "secret");
        // After the wipe, the payload made with the old key must no longer decrypt.
        ok("keystoreWipe");
        assertError("keystore_decrypt_failed", call("keystoreDecrypt", payload, "uid-1"));
        // A new key is made on the next encryption.
        assertEquals("secret", ok("keystoreDecrypt", ok("keystoreEncrypt", "secret"), "uid-1"));
    }

    /* ---------------- auth ---------------- */

    @Test
    public void authLoginKeepsTheSession() throws Exception {
        JSONObject s = login();
        assertTrue(s.getBoolean("isLoggedIn"));
        assertEquals("demo", s.getString("username"));
        // The token from login must be the same one the stored session reports.
        assertEquals(s.getString("accessToken"), session().getString("accessToken"));
        // The account state read straight from AuthService must also show the login.
        assertTrue(AuthService.accountState(app.activity).getBoolean("isLoggedIn"));
    }

    @Test
    public void authLoginWithWrongPasswordFails() throws Exception {
        assertError("auth_login_failed", call("authLogin", "demo", "wrong", "device-1", "app-key"));
        assertFalse(session().getBoolean("isLoggedIn"));
    }

    @Test
    public void authGetValidTokenGivesTheSessionToken() throws Exception {
        String access = login().getString("accessToken");
        assertEquals(access, ok("authGetValidToken", "device-1", "app-key"));
    }

    @Test
    public void authRefreshReplacesTokensAndSpendsTheOldOne() throws Exception {
        JSONObject before = login();
        JSONObject after = new JSONObject(ok("authRefresh", "device-1", "app-key"));
        assertNotEquals(before.getString("accessToken"), after.getString("accessToken"));
        assertNotEquals(before.getString("refreshToken"), after.getString("refreshToken"));

        // The server rotated the refresh token: the old one is refused and the session ends.
        ok("authImportTokens", before);
        // Re-importing the pre-refresh tokens brings back the spent refresh token, which the
        // server must now refuse.
        assertError("auth_refresh_failed", call("authRefresh", "device-1", "app-key"));
        assertFalse(session().getBoolean("isLoggedIn"));
    }

    @Test
    public void authImportTokensThenExpiredTokenIsRefreshed() throws Exception {
        JSONObject s = login();
        // Clears the session first, so the import below starts from an empty session.
        ok("authClearSession");
        // Sets the expiry one second in the past, which forces authGetValidToken to refresh
        // instead of returning the stored token.
        s.put("expiresAt", System.currentTimeMillis() - 1000);
        assertEquals("demo", new JSONObject(ok("authImportTokens", s)).getString("username"));

        String token = ok("authGetValidToken", "device-1", "app-key");
        assertNotEquals("", token);
        // A token different from the imported one shows that a refresh happened, and the next
        // assert shows the new token was stored.
        assertNotEquals(s.getString("accessToken"), token);
        assertEquals(token, session().getString("accessToken"));
    }

    @Test
    public void authImportTokensWithoutAccessTokenFails() throws Exception {
        // An object holding only a username has no access token, so the import must fail.
        assertError("auth_import_failed", call("authImportTokens", new JSONObject().put("username", "x")));
    }

    @Test
    public void authLogoutRevokesAndForgets() throws Exception {
        JSONObject s = login();
        // The server's answer must report the refresh token as revoked before the session is
        // dropped locally.
        assertTrue(new JSONObject(ok("authLogout", "device-1", "app-key")).getBoolean("revoked"));
        assertFalse(session().getBoolean("isLoggedIn"));
        assertFalse(AuthService.accountState(app.activity).getBoolean("isLoggedIn"));
        // The revoked refresh token no longer works.
        ok("authImportTokens", s);
        assertError("auth_refresh_failed", call("authRefresh", "device-1", "app-key"));
    }

    @Test
    public void authClearSessionForgetsLocallyOnly() throws Exception {
        login();
        ok("authClearSession");
        assertFalse(session().getBoolean("isLoggedIn"));
        // With no session the token action still answers OK, with an empty payload rather than an
        // error.
        assertEquals("", ok("authGetValidToken", "device-1", "app-key"));
    }

    /* ---------------- unknown action ---------------- */

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // Unknown actions get the INVALID_ACTION status instead of OK or ERROR.
        assertTrue(call("noSuchAction").startsWith("INVALID_ACTION"));
    }
}
