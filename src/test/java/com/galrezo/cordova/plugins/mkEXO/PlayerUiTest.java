package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.caltator.AppDriver;
import com.caltator.PreferenceDataVod;
import com.caltator.R;
import com.galrezo.cordova.plugins.mkEXO.player.TestMedia;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AuthSubtitlesServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * The player screens driven as the page drives them: calls go through Cordova's bridge to the
 * plugin, which creates mkPlayer; the media comes from a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerUiTest {

    private HttpServer server;
    private String base;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        Plugin.player = null;
        mkPlayer.modescreen = 4;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 125 s of 8 kHz mono mu-law: its duration is known from the header, and no decoder here
        // plays it, so the Media3 back end prepares and runs on the clock alone.
        byte[] wav = TestMedia.muLawWav(125);
        server.createContext("/movie.wav", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, wav.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(wav); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = new AppDriver(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        if (Plugin.player != null) {
            app.exec("mkEXO", "close", "[]");
            app.idle(0);
        }
        Plugin.player = null;
        server.stop(0);
    }

    @Test
    public void vodStartReachesPreparedAndShowsDurationPositionAndTrackCounts() throws Exception {
        startVod(0L);
        View root = vodRoot();
        assertTrue("duration shown", waitFor(() -> "02:05".equals(text(root, R.id.duration_time))));
        // Track counts: one audio track, no subtitles.
        assertEquals("1", text(root, R.id.info_audio));
        assertEquals("0", text(root, R.id.info_sub));
        // Playing moves the position on the clock.
        app.idle(3000);
        assertTrue("position shown", waitFor(() -> "00:03".equals(text(root, R.id.progress_time))
                || "00:04".equals(text(root, R.id.progress_time))));
    }

    @Test
    public void liveControlsFollowToggleShowHideAndMenu() throws Exception {
        app.exec("mkEXO", "show", "[" + config(0L).put("url", base + "/movie.wav") + "]");
        assertTrue(waitFor(() -> Plugin.player != null && exo() != null));
        View decor = app.activity.getWindow().getDecorView();
        View controls = decor.findViewById(R.id.bottom_control_container);
        assertNotNull(controls);

        // The mini player never shows its controls.
        app.exec("mkEXO", "showController", "[]");
        app.idle(0);
        app.idle(300);
        assertFalse(controls.isShown());

        View container = controls;
        while (container.getParent() != decor) container = (View) container.getParent();
        assertTrue(container.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT);
        assertTrue(app.call("toggleFullscreen", "[]").contains("\"fullScreen\":true"));
        app.idle(300);
        assertTrue(Plugin.player.isFullscreen());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        app.exec("mkEXO", "showController", "[]");
        app.idle(0);
        app.idle(300);
        assertTrue(controls.isShown());

        app.exec("mkEXO", "hideController", "[]");
        app.idle(0);
        app.idle(300);
        assertFalse(controls.isShown());

        app.exec("mkEXO", "showMenu", "[]");
        app.idle(0);
        assertTrue(Plugin.player.menuDialogHasDisplayed());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.menu_audios));
    }

    @Test
    public void audioTrackAndSubtitleStyleChosenInMenusReachBackEnd() throws Exception {
        startVod(0L);
        assertTrue(waitFor(() -> "1".equals(text(vodRoot(), R.id.info_audio))));

        app.exec("mkEXO", "showMenu", "[]");
        app.idle(0);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.menu_audios).performClick();
        app.idle(100);
        ViewGroup rows = menu.findViewById(R.id.items_container);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        app.idle(100);
        TrackSelectionOverride chosen = exo().getTrackSelectionParameters().overrides.values().iterator().next();
        assertEquals(C.TRACK_TYPE_AUDIO, chosen.getType());
        assertEquals(0, Plugin.player.activeAudio);

        menu.findViewById(R.id.btn_back).performClick();
        menu.findViewById(R.id.menu_subtitle_style).performClick();
        app.idle(100);
        rows = menu.findViewById(R.id.items_container);
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(1).performClick();
        app.idle(100);
        assertEquals(1, Plugin.player.activeSubtitleStyle);
        assertEquals("1", PreferenceDataVod.getInstance(app.activity).getData("subtitleStyle"));
        assertEquals("NF", text(vodRoot(), R.id.info_subtitle_style));
    }

    @Test
    public void resumeDialogSeeksToSavedPositionOnConfirm() throws Exception {
        startVod(60_000L);
        assertTrue(waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.resume_confirm) != null;
        }));
        Dialog resume = ShadowDialog.getLatestDialog();
        assertTrue(text(resume.getWindow().getDecorView(), R.id.resume_position).contains("01:00"));
        assertFalse(exo().getPlayWhenReady());

        resume.findViewById(R.id.resume_confirm).performClick();
        app.idle(100);
        assertFalse(resume.isShowing());
        assertTrue(exo().getCurrentPosition() >= 60_000L);
        assertTrue(exo().getPlayWhenReady());
        assertTrue(waitFor(() -> "01:00".equals(text(vodRoot(), R.id.progress_time))));
    }

    @Test
    public void trialBadgeShowsThenPlayerClosesAt60sAndTellsThePage() throws Exception {
        startVod(0L);
        View root = vodRoot();
        View badge = root.findViewById(R.id.trial_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_pip).getVisibility());

        app.idle(59_000);
        app.pull();
        assertFalse(app.events().contains("licensetrialexpired"));
        assertTrue(Plugin.player.getDialog().isShowing());

        app.idle(1_100);
        app.pull();
        assertTrue(app.events().contains("licensetrialexpired"));
        assertNull(Plugin.player.getDialog());
    }

    @Test
    public void clearTrialModeHidesTheBadgeAndStopsTheTimer() throws Exception {
        startVod(0L);
        View root = vodRoot();
        assertEquals(View.VISIBLE, root.findViewById(R.id.trial_badge).getVisibility());

        app.exec("mkEXO", "clearTrialMode", "[]");
        app.idle(0);
        assertEquals(View.GONE, root.findViewById(R.id.trial_badge).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_pip).getVisibility());

        app.idle(61_000);
        app.pull();
        assertFalse(app.events().contains("licensetrialexpired"));
        assertNotNull(Plugin.player.getDialog());
    }

    @Test
    public void openSubtitlesListsWhatTheServerFindsAndAddsThePickedOne() throws Exception {
        Path data = Files.createTempDirectory("subs");
        Files.writeString(data.resolve("users.json"), "{\"alice\": {\"password\": \"pw\", \"downloadsPerDay\": 5}}");
        Files.writeString(data.resolve("subtitles.json"), "["
                + "{\"fileId\": 7, \"file\": \"film.en.vtt\", \"language\": \"en\", \"release\": \"Film.2020.1080p\", \"title\": \"Film\", \"downloads\": 1500},"
                + "{\"fileId\": 8, \"file\": \"film.fr.vtt\", \"language\": \"fr\", \"release\": \"Film.2020.FR\", \"title\": \"Film\", \"downloads\": 30},"
                + "{\"fileId\": 9, \"file\": \"other.vtt\", \"language\": \"en\", \"release\": \"Other\", \"title\": \"Other\", \"downloads\": 99}]");
        String vtt = "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nHello\n";
        Files.writeString(data.resolve("film.en.vtt"), vtt);
        AuthSubtitlesServer subs = new AuthSubtitlesServer(data, 3600).start();
        try {
            app.exec("mkEXO", "", "[" + config(0L).put("url", base + "/movie.wav")
                    .put("osBaseUrl", subs.baseUrl()).put("osDeviceId", "dev1")
                    .put("osUsername", "alice").put("osPassword", "pw") + "]");
            assertTrue(waitFor(() -> Plugin.player != null && exo() != null));
            vodRoot().findViewById(R.id.opensubtitles_layout).performClick();
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.os_dialog_items) != null));
            Dialog list = ShadowDialog.getLatestDialog();
            ViewGroup rows = list.findViewById(R.id.os_dialog_items);
            assertEquals(2, rows.getChildCount());
            assertEquals("EN", text(rows.getChildAt(0), R.id.os_item_lang));
            assertEquals("Film.2020.1080p", text(rows.getChildAt(0), R.id.os_item_release));
            assertEquals("1.5K", text(rows.getChildAt(0), R.id.os_item_downloads));
            assertEquals("FR", text(rows.getChildAt(1), R.id.os_item_lang));

            rows.getChildAt(0).performClick();
            assertFalse(list.isShowing());
            assertTrue("subtitle added", waitFor(() -> {
                for (Tracks.Group g : exo().getCurrentTracks().getGroups()) {
                    if (g.getType() == C.TRACK_TYPE_TEXT && "en".equals(g.getTrackFormat(0).language)) return true;
                }
                return false;
            }));
            assertEquals(vtt, Files.readString(app.activity.getCacheDir().toPath().resolve("subs/os_7.vtt")));
        } finally {
            subs.stop();
        }
    }

    @Test
    public void closingThePlayerClosesItsMenusAndPopup() throws Exception {
        startVod(0L);
        assertTrue(waitFor(() -> "1".equals(text(vodRoot(), R.id.info_audio))));
        vodRoot().findViewById(R.id.audio_layout).performClick();
        app.idle(100);
        PopupWindow popup = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        app.exec("mkEXO", "showMenu", "[]");
        app.idle(0);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.menu_audios).performClick();
        app.idle(100);

        // The trial ends and closes the player: nothing of it may stay on screen.
        app.idle(60_100);
        assertNull(Plugin.player.getDialog());
        assertFalse(menu.isShowing());
        assertFalse(popup.isShowing());
    }

    @Test
    public void pipButtonEntersPictureInPicture() throws Exception {
        startVod(0L);
        app.exec("mkEXO", "clearTrialMode", "[]");
        app.idle(0);
        vodRoot().findViewById(R.id.btn_pip).performClick();
        assertTrue(app.activity.isInPictureInPictureMode());
    }

    @Test
    public void noPictureInPictureOnTv() throws Exception {
        UiModeManager ui = (UiModeManager) app.activity.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        startVod(0L);
        View pip = vodRoot().findViewById(R.id.btn_pip);
        assertEquals(View.GONE, pip.getVisibility());
        pip.performClick();
        assertFalse(app.activity.isInPictureInPictureMode());
    }

    // ---- helpers ----

    private static JSONObject config(long startPositionMs) throws Exception {
        return new JSONObject()
                .put("currentPlayer", "exo")
                .put("title", "Film")
                .put("season", "false")
                .put("episode", "false")
                .put("streamId", "42")
                .put("startPositionMs", startPositionMs)
                .put("controller", new JSONObject().put("streamTitle", "Film").put("streamImage", ""));
    }

    private void startVod(long startPositionMs) throws Exception {
        app.exec("mkEXO", "", "[" + config(startPositionMs).put("url", base + "/movie.wav") + "]");
        assertTrue("player created", waitFor(() -> Plugin.player != null && exo() != null));
    }

    private View vodRoot() {
        return Plugin.player.getDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        TextView tv = root.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    /** Runs the main looper on a moving clock until the condition holds (10 s of real time). */
    private boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            app.idle(20);
            app.pull();
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return condition.getAsBoolean();
    }

    /** The Media3 engine behind the current player. */
    private static ExoPlayer exo() {
        try {
            Object dual = field(Plugin.player, "dualPlayer");
            Object media3 = dual == null ? null : field(dual, "media3");
            return media3 == null ? null : (ExoPlayer) field(media3, "player");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
