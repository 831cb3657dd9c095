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
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import castclient.MediaClient;
import castframework.CastContext;

import com.caltator.AppDriver;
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
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The cast button of the VOD player against the Cast stand-in's in-process device: picking the
 * device in the chooser starts a session, the local player pauses and the device is asked to play
 * the stream; ending the session resumes local playback.
 */
@RunWith(RobolectricTestRunner.class)
public class CastHelperTest {

    private HttpServer server;
    private String base;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        Plugin.player = null;
        mkPlayer.modescreen = 4;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
        if (Plugin.player != null) app.call("close", "[]");
        Plugin.player = null;
        server.stop(0);
    }

    @Test
    public void pickingTheDeviceLoadsTheStreamThereAndEndingResumesLocally() {
        startVod();
        app.call("clearTrialMode", "[]");
        app.idle(3000);
        View cast = vodRoot().findViewById(R.id.btn_cast);
        assertEquals(View.VISIBLE, cast.getVisibility());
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
        assertEquals(base + "/movie.wav", load.url);
        assertEquals("Film (VO)", load.title);
        assertEquals("video/mp4", load.contentType);
        assertTrue(load.autoplay);
        assertTrue("position " + load.positionMs, load.positionMs >= 2000 && load.positionMs <= 4000);

        // Pressing the button again ends the session.
        cast.performClick();
        app.idle(0);
        assertNull(CastContext.getInstance(app.activity).sessionManager.getCurrentSession());
        assertTrue("local player resumed", exo().getPlayWhenReady());
        assertEquals(before + 1, MediaClient.loads().size());
    }

    @Test
    public void afterPauseASessionNoLongerReachesThePlayer() {
        startVod();
        app.call("clearTrialMode", "[]");
        int before = MediaClient.loads().size();
        // onPause takes CastHelper's listener off the session manager.
        Plugin.player.onPause();
        vodRoot().findViewById(R.id.btn_cast).performClick();
        app.idle(0);
        row(ShadowDialog.getLatestDialog()).performClick();
        app.idle(0);
        assertNotNull(CastContext.getInstance(app.activity).sessionManager.getCurrentSession());
        assertEquals(before, MediaClient.loads().size());
        CastContext.getInstance(app.activity).sessionManager.endCurrentSession(true);
        app.idle(0);
    }

    @Test
    public void noCastOnTv() {
        UiModeManager ui = (UiModeManager) app.activity.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app.activity.getPackageManager()).setSystemFeature("android.software.leanback", true);
        startVod();
        View cast = vodRoot().findViewById(R.id.btn_cast);
        assertEquals(View.GONE, cast.getVisibility());

        // Cast is never set up on a TV: pressing the button opens no chooser.
        app.call("clearTrialMode", "[]");
        Dialog before = ShadowDialog.getLatestDialog();
        cast.performClick();
        app.idle(0);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    private void startVod() {
        try {
            JSONObject config = new JSONObject()
                    .put("currentPlayer", "exo")
                    .put("title", "Film")
                    .put("season", "false")
                    .put("episode", "false")
                    .put("streamId", "42")
                    .put("startPositionMs", 0L)
                    .put("controller", new JSONObject().put("streamTitle", "Film (VO)").put("streamImage", ""))
                    .put("url", base + "/movie.wav");
            app.exec("mkEXO", "", "[" + config + "]");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        assertTrue("player created", waitFor(() -> Plugin.player != null && exo() != null));
    }

    private View vodRoot() {
        return Plugin.player.getDialog().getWindow().getDecorView();
    }

    /** The chooser's first row that names a device. */
    private static View row(Dialog chooser) {
        return find(chooser.getWindow().getDecorView());
    }

    private static View find(View v) {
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
