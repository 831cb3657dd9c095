/*
 * Drives one Media3Player through a VOD playback of a 3 s WAV. It first waits for onPrepared and
 * checks the reported duration, track lists and codec. It then checks that seek, pause and play
 * change the position and the playing state. A TestMedia.Recorder collects the callbacks while the
 * main looper is stepped 10 ms of clock at a time.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Media3PlayerTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private Media3Player player;
    private final TestMedia.Recorder events = new TestMedia.Recorder();

    @After
    public void tearDown() {
        if (player != null) player.release();
    }

    @Test
    public void playsToReadyAndSeekPauseAndPlayChangeItsState() throws Exception {
        player = new Media3Player(RuntimeEnvironment.getApplication(), MediaType.VOD);
        player.setCallback(events);
        player.playUrl(Uri.fromFile(TestMedia.wav(dir.getRoot(), 3000)).toString());

        TestMedia.runUntil(() -> events.prepared != null, 10);
        PlaybackInfo info = events.prepared;
        // 3000 ms at 8 kHz mono is 24000 samples, and the reported duration must match the
        // requested length exactly.
        assertEquals(3000L, info.durationMs);
        assertEquals(3000L, events.durationMs);
        assertEquals(1, info.audioTracks.size());
        assertEquals("audio", info.audioTracks.get(0).type);
        assertTrue(info.audioTracks.get(0).selected);
        assertEquals(0, info.subtitleTracks.size());
        // The rate must equal the 8000 Hz that TestMedia.wav writes into the WAV header.
        assertEquals(Integer.valueOf(8000), info.audioCodec.sampleRate);

        TestMedia.runUntil(() -> Boolean.TRUE.equals(events.playing), 10);
        assertTrue(player.isPlaying());

        player.seekTo(2000);
        // The looper is not run between seekTo and this check, so the new position must be
        // reported at once.
        assertEquals(2000L, player.getPositionMs());

        player.pause();
        // The pause only shows up through onPlaybackStateChanged(false) once the looper runs, so
        // the test waits for it before calling isPlaying.
        TestMedia.runUntil(() -> Boolean.FALSE.equals(events.playing), 10);
        assertFalse(player.isPlaying());

        player.play();
        TestMedia.runUntil(() -> Boolean.TRUE.equals(events.playing), 10);
        assertTrue(player.isPlaying());
    }
}
