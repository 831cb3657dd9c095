package com.caltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.view.WindowManager;

import com.galrezo.cordova.plugins.mkEXO.Plugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The start, restartApp, the renderer-crash restart, the WebView key route and the JS keyboard bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noPlayerInMobileAppMode() {
        Plugin.player = null;
        Plugin.setMobileAppMode(null, true);
    }

    @Test
    public void startLoadsTheLaunchPageOnceImmersiveKeptOnInTheModesOrientation() {
        AppDriver app = new AppDriver(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://localhost/index.html", app.launchUrl());
        app.webView.loadUrl("about:blank");
        app.activity.demarrerWebView();
        assertEquals("about:blank", app.launchUrl());

        int ui = app.activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                ui & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The mobile-app mode is portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void restartAppRecreatesTheActivity() {
        AppDriver app = new AppDriver(new Intent(Intent.ACTION_MAIN));
        app.exec("mkEXO", "restartApp", "[]");
        app.idle(0);
        assertNotSame(app.activity, app.controller.get());
        assertFalse(app.controller.get().isFinishing());
    }

    @Test
    public void rendererCrashRestartsTheAppInANewTask() {
        AppDriver app = new AppDriver(new Intent(Intent.ACTION_MAIN));
        boolean handled = shadowOf(app.webView).getWebViewClient().onRenderProcessGone(app.webView,
                new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                });
        assertTrue(handled);
        assertNull(app.webView.getParent());
        Intent restart = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void startInBackgroundSendsTheTaskBack() {
        AppDriver app = new AppDriver(new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void webViewRouteReplaysTapsAndFiresColourAndHomeEvents() {
        AppDriver app = new AppDriver(new Intent(Intent.ACTION_MAIN));
        // The page asks for the menu key, as cordova.js does, so a replayed tap reaches it.
        app.exec("CoreAndroid", "overrideButton", "[\"menubutton\",true]");

        app.key("MENU", "press");
        app.key("MENU", "long");
        app.key("PROG_YELLOW", "press");
        app.key("PROG_GREEN", "press");
        app.key("PROG_BLUE", "press");
        app.key("PROG_RED", "press");
        app.key("BACK", "long");
        assertEquals(Arrays.asList("menubutton", "yellowbutton", "greenbutton", "bleubutton", "redbutton", "gohome"),
                app.events());
    }

    @Test
    @Config(qualifiers = "television")
    public void keyboardBridgeShowsThenDropsFocusOnTv() {
        AppDriver app = new AppDriver(new Intent(Intent.ACTION_MAIN));
        shadowOf(app.activity.getSystemService(android.app.UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity.KeyboardBridge keyboard =
                (MainActivity.KeyboardBridge) shadowOf(app.webView).getJavascriptInterface("AndroidKeyboard");
        InputMethodManager imm = app.activity.getSystemService(InputMethodManager.class);

        keyboard.show();
        app.idle(200);
        assertTrue(app.webView.isFocusable());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        keyboard.hide();
        app.idle(200);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(app.webView.isFocusable());
    }
}
