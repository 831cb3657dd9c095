package com.galrezo.cordova.plugins.mkEXO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import castclient.MediaClient;
import castframework.CastContext;

import com.caltator.AppDriver;
import com.caltator.LocalServers;
import com.caltator.PreferenceDataVod;
import com.caltator.R;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AuthSubtitlesServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The player screens driven as the page drives them: calls go through Cordova's bridge to the
 * plugin, which creates mkPlayer; the media is LocalServers' film.wav (125 s that the Media3 back
 * end prepares and runs on the clock alone). The cast button works against the Cast stand-in's
 * in-process device, which records what it is asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerUiTest {

    private LocalServers servers;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // Plugin.player is static and outlives a test. It is cleared so that the waits on it only
        // see a player this test created.
        Plugin.player = null;
        // This is a static field, so it is set to the same value before every test instead of
        // keeping whatever an earlier test left in it.
        mkPlayer.modescreen = 4;
        servers = new LocalServers();
        app = new AppDriver(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        // Closes through the page's action only when a player exists. The static is then cleared
        // whether or not close did it.
        if (Plugin.player != null) app.call("close", "[]");
        Plugin.player = null;
        servers.close();
    }

    @Test
    public void vodStartReachesPreparedAndShowsDurationPositionAndTrackCounts() throws Exception {
        startVod(0L);
        View root = vodRoot();
        // 125 s of media is 2 min 5 s, shown as "02:05".
        assertTrue("duration shown", waitFor(() -> "02:05".equals(text(root, R.id.duration_time))));
        // Track counts: one audio track, no subtitles.
        assertEquals("1", text(root, R.id.info_audio));
        assertEquals("0", text(root, R.id.info_sub));
        // Playing moves the position on the clock.
        app.idle(3000);
        // 3 s on the clock reads as "00:03". "00:04" is also accepted because waitFor may idle a
        // few more 20 ms steps before it checks.
        assertTrue("position shown", waitFor(() -> "00:03".equals(text(root, R.id.progress_time))
                || "00:04".equals(text(root, R.id.progress_time))));
    }

    @Test
    public void liveControlsFollowToggleShowHideAndMenu() throws Exception {
        app.exec("mkEXO", "show", "[" + config(0L) + "]");
        // Both the plugin's player and its Media3 engine must exist before any view lookup.
        assertTrue(waitFor(() -> Plugin.player != null && exo() != null));
        View decor = app.activity.getWindow().getDecorView();
        View controls = decor.findViewById(R.id.bottom_control_container);
        assertNotNull(controls);

        // The mini player never shows its controls.
        app.exec("mkEXO", "showController", "[]");
        app.idle(300);
        assertFalse(controls.isShown());

        // Climbs to the decor view's direct child. Its width is what changes between the mini
        // player and full screen.
        View container = controls;
        while (container.getParent() != decor) container = (View) container.getParent();
        assertTrue(container.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT);
        // The action's result carries the new state as JSON, so fullScreen must already be true in
        // the answer.
        assertTrue(app.call("toggleFullscreen", "[]").contains("\"fullScreen\":true"));
        app.idle(300);
        assertTrue(Plugin.player.isFullscreen());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        app.exec("mkEXO", "showController", "[]");
        app.idle(300);
        assertTrue(controls.isShown());

        app.exec("mkEXO", "hideController", "[]");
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
        // After one click there is exactly one override. next() throws if the click set none.
        TrackSelectionOverride chosen = exo().getTrackSelectionParameters().overrides.values().iterator().next();
        assertEquals(C.TRACK_TYPE_AUDIO, chosen.getType());
        assertEquals(0, Plugin.player.activeAudio);

        // Back returns to the main menu; the subtitle style entry is not reachable from the audio
        // list.
        menu.findViewById(R.id.btn_back).performClick();
        menu.findViewById(R.id.menu_subtitle_style).performClick();
        app.idle(100);
        rows = menu.findViewById(R.id.items_container);
        // Three styles are offered. Row 1 must become style 1, be stored as the string "1" and
        // show as "NF".
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(1).performClick();
        app.idle(100);
        assertEquals(1, Plugin.player.activeSubtitleStyle);
        assertEquals("1", PreferenceDataVod.getInstance(app.activity).getData("subtitleStyle"));
        assertEquals("NF", text(vodRoot(), R.id.info_subtitle_style));
    }

    @Test
    public void resumeDialogSeeksToSavedPositionOnConfirm() throws Exception {
        // A saved position of 60 000 ms must bring up the resume dialog, showing "01:00", with
        // playback held until confirmed.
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
        // This is ">=" because the clock may already have moved past the seek target when this
        // runs.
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

        // The trial limit is 60 s. At 59 s nothing has fired yet; 1.1 s later (60.1 s) the page
        // event is sent and the dialog is gone.
        app.idle(59_000);
        // Events reach app.events() only after pull(), so each check follows one.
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

        app.call("clearTrialMode", "[]");
        assertEquals(View.GONE, root.findViewById(R.id.trial_badge).getVisibility());
        // The trial hides the PiP button; clearing the trial brings it back.
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_pip).getVisibility());

        // This runs 1 s past the 60 s limit, so the timer would have fired if it were still
        // running.
        app.idle(61_000);
        app.pull();
        assertFalse(app.events().contains("licensetrialexpired"));
        assertNotNull(Plugin.player.getDialog());
    }

    @Test
    public void openSubtitlesListsWhatTheServerFindsAndAddsThePickedOne() throws Exception {
        Path data = Files.createTempDirectory("subs");
        // The account the player signs in with through osUsername and osPassword.
        Files.writeString(data.resolve("users.json"), "{\"alice\": {\"password\": \"pw\", \"downloadsPerDay\": 5}}");
        // Only the two entries titled "Film" must be listed. Only file 7 has a file on disk, and
        // that is the one picked.
        Files.writeString(data.resolve("subtitles.json"), "["
                + "{\"fileId\": 7, \"file\": \"film.en.vtt\", \"language\": \"en\", \"release\": \"Film.2020.1080p\", \"title\": \"Film\", \"downloads\": 1500},"
                + "{\"fileId\": 8, \"file\": \"film.fr.vtt\", \"language\": \"fr\", \"release\": \"Film.2020.FR\", \"title\": \"Film\", \"downloads\": 30},"
                + "{\"fileId\": 9, \"file\": \"other.vtt\", \"language\": \"en\", \"release\": \"Other\", \"title\": \"Other\", \"downloads\": 99}]");
        String vtt = "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nHello\n";
        Files.writeString(data.resolve("film.en.vtt"), vtt);
        AuthSubtitlesServer subs = new AuthSubtitlesServer(data, 3600).start();
        try {
            // The empty action with a config starts playback as startVod does, plus the
            // OpenSubtitles settings.
            app.exec("mkEXO", "", "[" + config(0L)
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
            // 1500 downloads are shown as "1.5K".
            assertEquals("1.5K", text(rows.getChildAt(0), R.id.os_item_downloads));
            assertEquals("FR", text(rows.getChildAt(1), R.id.os_item_lang));

            rows.getChildAt(0).performClick();
            // The list must close at the click, before the download and the track addition finish.
            assertFalse(list.isShowing());
            assertTrue("subtitle added", waitFor(() -> {
                for (Tracks.Group g : exo().getCurrentTracks().getGroups()) {
                    if (g.getType() == C.TRACK_TYPE_TEXT && "en".equals(g.getTrackFormat(0).language)) return true;
                }
                return false;
            }));
            // The cached file is named from fileId 7 and must hold the served text byte for byte.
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
        // The PiP button is hidden during the trial, so the trial is cleared before pressing it.
        app.call("clearTrialMode", "[]");
        vodRoot().findViewById(R.id.btn_pip).performClick();
        assertTrue(app.activity.isInPictureInPictureMode());
    }

    @Test
    public void noPictureInPictureNorCastOnTv() throws Exception {
        UiModeManager ui = (UiModeManager) app.activity.getSystemService(Context.UI_MODE_SERVICE);
        // Both the TV UI mode and the leanback feature are set before the player starts.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app.activity.getPackageManager()).setSystemFeature("android.software.leanback", true);
        startVod(0L);
        app.call("clearTrialMode", "[]");
        View pip = vodRoot().findViewById(R.id.btn_pip);
        assertEquals(View.GONE, pip.getVisibility());
        pip.performClick();
        assertFalse(app.activity.isInPictureInPictureMode());

        // Cast is never set up on a TV: pressing the button opens no chooser.
        Dialog before = ShadowDialog.getLatestDialog();
        vodRoot().findViewById(R.id.btn_cast).performClick();
        app.idle(0);
        // The same latest dialog means pressing the button opened nothing new.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pickingTheCastDeviceLoadsTheStreamThereAndEndingResumesLocally() throws Exception {
        startVod(0L);
        app.call("clearTrialMode", "[]");
        // Playing 3 s first is what keeps the cast load position between 2000 and 4000 ms.
        app.idle(3000);
        View cast = vodRoot().findViewById(R.id.btn_cast);
        assertEquals(View.VISIBLE, cast.getVisibility());
        // MediaClient's record of loads outlives a test, so counts are compared against this
        // starting size.
        int before = MediaClient.loads().size();

        cast.performClick();
        app.idle(0);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof androidx.mediarouter.app.e_2);
        assertTrue(chooser.isShowing());
        View device = row(chooser);
        assertNotNull("the device is offered", device);
        device.performClick();
        app.idle(0);

        assertFalse(chooser.isShowing());
        assertFalse("local player paused", exo().getPlayWhenReady());
        List<MediaClient.Load> loads = MediaClient.loads();
        assertEquals(before + 1, loads.size());
        MediaClient.Load load = loads.get(loads.size() - 1);
        assertEquals(servers.mediaUrl() + "/film.wav", load.url);
        // The cast title comes from controller.streamTitle, not from the top-level title.
        assertEquals("Film (VO)", load.title);
        assertEquals("video/mp4", load.contentType);
        assertTrue(load.autoplay);
        assertTrue("position " + load.positionMs, load.positionMs >= 2000 && load.positionMs <= 4000);

        // Pressing the button again ends the session.
        cast.performClick();
        app.idle(0);
        assertNull(CastContext.getInstance(app.activity).sessionManager.getCurrentSession());
        assertTrue("local player resumed", exo().getPlayWhenReady());
        // Ending the session must resume locally without loading anything on the device again.
        assertEquals(before + 1, MediaClient.loads().size());
    }

    @Test
    public void afterPauseACastSessionNoLongerReachesThePlayer() throws Exception {
        startVod(0L);
        app.call("clearTrialMode", "[]");
        int before = MediaClient.loads().size();
        // onPause takes CastHelper's listener off the session manager.
        Plugin.player.onPause();
        vodRoot().findViewById(R.id.btn_cast).performClick();
        app.idle(0);
        row(ShadowDialog.getLatestDialog()).performClick();
        app.idle(0);
        assertNotNull(CastContext.getInstance(app.activity).sessionManager.getCurrentSession());
        // A session is up, yet nothing was loaded, because no listener reached the player.
        assertEquals(before, MediaClient.loads().size());
        // CastContext.getInstance keeps the session past this test, so it is ended here.
        CastContext.getInstance(app.activity).sessionManager.endCurrentSession(true);
        app.idle(0);
    }

    // ---- helpers ----

    private JSONObject config(long startPositionMs) throws Exception {
        // controller.streamTitle is what the cast load uses as its title (see the cast test).
        return new JSONObject()
                .put("currentPlayer", "exo")
                .put("title", "Film")
                .put("season", "false")
                .put("episode", "false")
                .put("streamId", "42")
                .put("startPositionMs", startPositionMs)
                .put("controller", new JSONObject().put("streamTitle", "Film (VO)").put("streamImage", ""))
                .put("url", servers.mediaUrl() + "/film.wav");
    }

    private void startVod(long startPositionMs) throws Exception {
        app.exec("mkEXO", "", "[" + config(startPositionMs) + "]");
        assertTrue("player created", waitFor(() -> Plugin.player != null && exo() != null));
    }

    private View vodRoot() {
        // Throws when the player has no dialog. Callers use it only while the player is open.
        return Plugin.player.getDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        TextView tv = root.findViewById(id);
        // A missing view gives null, so equality checks in waitFor fail and keep polling instead
        // of throwing.
        return tv == null ? null : tv.getText().toString();
    }

    /** The cast chooser's first row that names a device. */
    private static View row(Dialog chooser) {
        return find(chooser.getWindow().getDecorView());
    }

    private static View find(View v) {
        // This is a depth-first search, so the first clickable TextView in layout order is taken.
        if (v instanceof TextView && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = find(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Runs the main looper on a moving clock until the condition holds (10 s of real time). */
    private boolean waitFor(BooleanSupplier condition) {
        // Gives up after 10 s of wall time, then checks one last time.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            // Each round moves the looper clock 20 ms and reads page events. The 10 ms real sleep
            // leaves time for the server and engine threads.
            app.idle(20);
            app.pull();
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return condition.getAsBoolean();
    }

    /** The Media3 engine behind the current player. */
    private static ExoPlayer exo() {
        // The chain of fields is read by name: dualPlayer, then media3, then player. A null at any
        // step gives null, so waits can poll before the player exists.
        Object dual = ReflectionHelpers.getField(Plugin.player, "dualPlayer");
        Object media3 = dual == null ? null : ReflectionHelpers.getField(dual, "media3");
        return media3 == null ? null : ReflectionHelpers.getField(media3, "player");
    }
}
