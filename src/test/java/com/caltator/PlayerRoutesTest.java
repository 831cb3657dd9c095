package com.caltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.galrezo.cordova.plugins.mkEXO.Plugin;
import com.galrezo.cordova.plugins.mkEXO.mkPlayer;
import com.galrezo.cordova.plugins.mkEXO.player.DualPlayerController;
import com.galrezo.cordova.plugins.mkEXO.player.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/**
 * The live and VOD key routes of MainActivity, the lifecycle it forwards to the player, the back
 * end, showToast and setStream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRoutesTest {

    private LocalServers servers;
    private AppDriver app;

    @Before
    public void start() throws Exception {
        Plugin.player = null;
        servers = new LocalServers();
        app = new AppDriver(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() {
        app.controller.pause().stop().destroy();
        servers.close();
    }

    private void open(String action) {
        app.call(action, "[{\"url\":\"" + servers.mediaUrl() + "/film.wav\",\"title\":\"Tone\",\"logo\":\"\","
                + "\"currentPlayer\":\"exo\"}]");
        app.play(1000);
    }

    @Test
    public void liveRouteColourKeyLeavesFullscreenAndLongBackGoesHome() {
        open("show");
        app.call("toggleFullscreen", "[]");
        assertTrue(Plugin.player.isFullscreen());

        app.key("PROG_GREEN", "press");
        assertFalse(Plugin.player.isFullscreen());
        app.key("BACK", "long");
        assertEquals(Arrays.asList("greenbutton", "gohome"), app.events());
        assertFalse(Plugin.player.isLiveShown());
    }

    @Test
    public void vodRouteHintThenMenuWithinTheDelayAndBackCloses() {
        open("");
        mkPlayer player = Plugin.player;
        app.key("DPAD_DOWN", "down");
        assertTrue(app.screen().contains("banner=\"Click again to display the settings\""));
        app.idle(1600);
        app.key("DPAD_DOWN", "down");
        assertFalse("the count went back to zero after 1.5 s", player.menuDialogHasDisplayed());
        app.key("DPAD_DOWN", "down");
        assertTrue(player.menuDialogHasDisplayed());

        app.key("BACK", "press");
        assertNull(Plugin.player);
        assertEquals(Collections.emptyList(), app.events());
    }

    @Test
    public void vodRouteHeldBackFinishesTheActivityBeforeClosingThePlayer() {
        open("");
        long t = SystemClock.uptimeMillis();
        app.activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertNotNull("the first down of a hold leaves the player open", Plugin.player);
        app.activity.dispatchKeyEvent(new KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS));
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void pauseStopsThePlayerButNotInPictureInPicture() {
        open("show");
        DualPlayerController dual = dualPlayer();
        TestMedia.runUntil(dual::isPlaying, 10);

        app.controller.pause();
        TestMedia.runUntil(() -> !dual.isPlaying(), 10);
        app.controller.resume();
        TestMedia.runUntil(dual::isPlaying, 10);

        app.activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        app.activity.onPictureInPictureModeChanged(true);
        app.controller.pause();
        app.play(300);
        assertTrue(dual.isPlaying());
    }

    @Test
    public void backEndFollowsCurrentPlayer() {
        open("show");
        assertEquals(DualPlayerController.Backend.MEDIA3, dualPlayer().getBackend());
        app.call("close", "[]");
        app.call("show", "[{\"url\":\"" + servers.mediaUrl() + "/tone.wav\",\"title\":\"Tone\",\"logo\":\"\","
                + "\"currentPlayer\":\"vlc\"}]");
        assertEquals(DualPlayerController.Backend.VLC, dualPlayer().getBackend());
    }

    @Test
    public void showToastGoesOverThePageThenOverThePlayer() {
        app.call("showToast", "[{\"msg\":\"On the page\"}]");
        assertEquals("On the page", bannerIn(app.activity.findViewById(android.R.id.content)));
        open("");
        app.call("showToast", "[{\"msg\":\"Over the player\"}]");
        assertEquals("Over the player", bannerIn(Plugin.player.getDialog().getWindow().getDecorView()));
    }

    @Test
    public void setStreamSwitchesTheVodToTheNextStream() {
        open("");
        app.call("setStream", "[\"" + servers.mediaUrl() + "/tone.wav\", {\"streamTitle\":\"Episode 2\"}]");
        app.play(500);
        ExoPlayer exo = ReflectionHelpers.getField(ReflectionHelpers.getField(dualPlayer(), "media3"), "player");
        assertEquals(servers.mediaUrl() + "/tone.wav", exo.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    private static String bannerIn(View root) {
        return ((TextView) root.findViewById(R.id.player_message_text)).getText().toString();
    }

    private static DualPlayerController dualPlayer() {
        return ReflectionHelpers.getField(Plugin.player, "dualPlayer");
    }
}
