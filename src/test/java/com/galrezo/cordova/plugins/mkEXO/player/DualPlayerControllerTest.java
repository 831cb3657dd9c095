/*
 * Checks that DualPlayerController plays on the backend it is asked for, and that asking for MPV
 * gives MEDIA3 while MPVLib.a is false. Each test builds its controller on the Robolectric
 * application context and keeps it in the shared field, which tearDown releases.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;

import com.galrezo.cordova.plugins.mkEXO.player.DualPlayerController.Backend;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zechs.mpv.MPVLib;

@RunWith(RobolectricTestRunner.class)
public class DualPlayerControllerTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private DualPlayerController controller;

    @After
    public void tearDown() {
        // Only the controller left in the field is released here, so a test that builds a second
        // one releases the first itself.
        if (controller != null) controller.release();
    }

    /** Plays a short WAV and returns the audio codec the engine in use reports once prepared. */
    private String preparedAudioCodec(Backend backend) throws Exception {
        controller = new DualPlayerController(context, new BaseVideoSurfaceView(context), backend);
        TestMedia.Recorder events = new TestMedia.Recorder();
        controller.setCallback(events);
        controller.playUrl(Uri.fromFile(TestMedia.wav(dir.getRoot(), 2000)).toString());
        // The main looper is stepped 20 ms of clock at a time until onPrepared arrives, failing
        // after 10 s of real time, so events.prepared is never null on the next line.
        TestMedia.runUntil(() -> events.prepared != null, 20);
        return events.prepared.audioCodec.codec;
    }

    @Test
    public void media3AndVlcEachPlayWhenAsked() throws Exception {
        String media3Codec = preparedAudioCodec(Backend.MEDIA3);
        assertEquals(Backend.MEDIA3, controller.getBackend());
        controller.release();

        // LibVLC (here its stand-in engine) names 16-bit PCM by its fourcc, Media3 by its MIME type.
        assertEquals("audio/s16l", preparedAudioCodec(Backend.VLC));
        assertEquals(Backend.VLC, controller.getBackend());
        // The same WAV must be named differently by the two runs, so the second run cannot have
        // used the Media3 engine again.
        assertFalse(media3Codec.equals("audio/s16l"));
    }

    @Test
    public void mpvFallsBackToMedia3WhileItsLibraryIsNotLoaded() {
        // The fallback check only means something if MPVLib.a is false at this point.
        assertFalse(MPVLib.a);
        controller = new DualPlayerController(context, new BaseVideoSurfaceView(context), Backend.MPV);
        assertEquals(Backend.MEDIA3, controller.getBackend());
    }
}
