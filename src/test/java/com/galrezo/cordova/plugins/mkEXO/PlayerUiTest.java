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
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;

import com.caltator.AppDriver;
import com.caltator.PreferenceDataVod;
import com.caltator.R;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
        byte[] wav = muLawWav(125);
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
            app.call("close", "[]");
        }
        Plugin.player = null;
        server.stop(0);
    }

    @Test
    public void vodStartReachesPreparedAndShowsDurationPositionAndTrackCounts() {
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
    public void liveControlsFollowToggleShowHideAndMenu() {
        assertTrue(app.call("show", "[" + config(0L).put("url", base + "/movie.wav") + "]").startsWith("result"));
        waitFor(() -> Plugin.player != null && exo() != null);
        View decor = app.activity.getWindow().getDecorView();
        View controls = decor.findViewById(R.id.bottom_control_container);
        assertNotNull(controls);

        // The mini player never shows its controls.
        app.call("showController", "[]");
        app.idle(300);
        assertFalse(controls.isShown());

        View container = controls;
        while (container.getParent() != decor) container = (View) container.getParent();
        assertTrue(container.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT);
        assertTrue(app.call("toggleFullscreen", "[]").contains("\"fullScreen\":true"));
        app.idle(300);
        assertTrue(Plugin.player.isFullscreen());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        app.call("showController", "[]");
        app.idle(300);
        assertTrue(controls.isShown());

        app.call("hideController", "[]");
        app.idle(300);
        assertFalse(controls.isShown());

        app.call("showMenu", "[]");
        assertTrue(Plugin.player.menuDialogHasDisplayed());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.menu_audios));
    }

    @Test
    public void audioTrackAndSubtitleStyleChosenInMenusReachBackEnd() {
        startVod(0L);
        assertTrue(waitFor(() -> "1".equals(text(vodRoot(), R.id.info_audio))));

        app.call("showMenu", "[]");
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
    public void resumeDialogSeeksToSavedPositionOnConfirm() {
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
    public void trialBadgeShowsThenPlayerClosesAt60sAndTellsThePage() {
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
    public void clearTrialModeHidesTheBadgeAndStopsTheTimer() {
        startVod(0L);
        View root = vodRoot();
        assertEquals(View.VISIBLE, root.findViewById(R.id.trial_badge).getVisibility());

        app.call("clearTrialMode", "[]");
        assertEquals(View.GONE, root.findViewById(R.id.trial_badge).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_pip).getVisibility());

        app.idle(61_000);
        app.pull();
        assertFalse(app.events().contains("licensetrialexpired"));
        assertNotNull(Plugin.player.getDialog());
    }

    @Test
    public void pipButtonEntersPictureInPicture() {
        startVod(0L);
        app.call("clearTrialMode", "[]");
        vodRoot().findViewById(R.id.btn_pip).performClick();
        assertTrue(app.activity.isInPictureInPictureMode());
    }

    @Test
    public void noPictureInPictureOnTv() {
        UiModeManager ui = (UiModeManager) app.activity.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        startVod(0L);
        View pip = vodRoot().findViewById(R.id.btn_pip);
        assertEquals(View.GONE, pip.getVisibility());
        pip.performClick();
        assertFalse(app.activity.isInPictureInPictureMode());
    }

    // ---- helpers ----

    private JSONObject config(long startPositionMs) {
        try {
            return new JSONObject()
                    .put("currentPlayer", "exo")
                    .put("title", "Film")
                    .put("season", "false")
                    .put("episode", "false")
                    .put("streamId", "42")
                    .put("startPositionMs", startPositionMs)
                    .put("controller", new JSONObject().put("streamTitle", "Film").put("streamImage", ""));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startVod(long startPositionMs) {
        try {
            String args = "[" + config(startPositionMs).put("url", base + "/movie.wav") + "]";
            assertNotNull(app.call("", args));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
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

    /** A WAV file of mu-law samples (format 7), 8000 bytes a second. */
    private static byte[] muLawWav(int seconds) {
        int data = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(12 + 26 + 12 + 8 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(4 + 26 + 12 + 8 + data).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(18).putShort((short) 7).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).putShort((short) 0);
        b.put("fact".getBytes()).putInt(4).putInt(data);
        b.put("data".getBytes()).putInt(data);
        for (int i = 0; i < data; i++) b.put((byte) 0xFF);
        return b.array();
    }
}
