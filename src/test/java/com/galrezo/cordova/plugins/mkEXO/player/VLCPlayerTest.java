/*
 * Exercises VLCPlayer from playUrl through its callbacks. The tests prepare a 4 s WAV and watch
 * its position reports and a pause, play a 1 s WAV to its end, and fail to open a missing file.
 * The last test checks that a failed start's report is dropped once the player is released. Each
 * test goes through start, which builds the player on the application context and attaches the
 * shared Recorder before calling playUrl. tearDown releases the player.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VLCPlayer on the stand-in for libVLC's native engine (stubs/test/java/stubs/vlc). */
@RunWith(RobolectricTestRunner.class)
public class VLCPlayerTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private VLCPlayer player;
    private final TestMedia.Recorder events = new TestMedia.Recorder();

    @After
    public void tearDown() {
        if (player != null) player.release();
    }

    private void start(String url) {
        player = new VLCPlayer(RuntimeEnvironment.getApplication());
        player.setCallback(events);
        player.playUrl(url);
    }

    @Test
    public void playUrlReachesPreparedAndPositionMoves() throws Exception {
        start(Uri.fromFile(TestMedia.wav(dir.getRoot(), 4000)).toString());

        TestMedia.runUntil(() -> events.prepared != null, 50);
        PlaybackInfo info = events.prepared;
        assertEquals(4000L, info.durationMs);
        assertEquals(1, info.audioTracks.size());
        assertTrue(info.audioTracks.get(0).selected);
        assertEquals(0, info.subtitleTracks.size());
        assertEquals(Integer.valueOf(8000), info.audioCodec.sampleRate);
        // No play call was made, so playback must already be running by the time onPrepared has
        // been recorded.
        assertEquals(Boolean.TRUE, events.playing);

        // The position poll reports every 500 ms while the clock runs.
        int before = events.positions.size();
        // Two new reports at 100 ms clock steps show the clock moved the position. The last report
        // must be past the first new one and no more than the 4000 ms length.
        TestMedia.runUntil(() -> events.positions.size() >= before + 2, 100);
        long last = events.positions.get(events.positions.size() - 1);
        assertTrue("position " + last, last > events.positions.get(before) && last <= 4000);

        player.pause();
        TestMedia.runUntil(() -> Boolean.FALSE.equals(events.playing), 50);
        long paused = player.getPositionMs();
        // Another 1000 ms of clock while paused must leave the position where it stopped.
        TestMedia.advance(1000);
        assertEquals(paused, player.getPositionMs());
    }

    @Test
    public void playingToTheEndReportsEnded() throws Exception {
        start(Uri.fromFile(TestMedia.wav(dir.getRoot(), 1000)).toString());

        // Steps 100 ms at a time until onPlaybackEnded arrives. After the end, the duration must
        // still read 1000 ms.
        TestMedia.runUntil(() -> events.ended, 100);
        assertFalse(player.isPlaying());
        assertEquals(1000L, player.getDurationMs());
    }

    @Test
    public void aMediaThatCannotBeOpenedReportsAnError() {
        start(Uri.fromFile(new File(dir.getRoot(), "missing.wav")).toString());

        TestMedia.runUntil(() -> events.error != null, 50);
        // A failed open must not also report onPrepared.
        assertNull(events.prepared);
    }

    @Test
    public void aFailedStartReportedAfterReleaseIsDropped() throws Exception {
        start(null);
        // The VLC thread fails the start and posts its report to main; release comes before it runs.
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        player.release();
        // Runs the queued report now. events.error must stay null, so the callback must not be
        // delivered after release.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(events.error);
    }
}
