package com.galrezo.cordova.plugins.mkEXO.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A small WAV written for a test, a callback that records what a player reports, and waiting. */
public final class TestMedia {

    private TestMedia() {
    }

    /** Writes {@code ms} of a 440 Hz tone as 16-bit mono PCM at 8 kHz (16 kB a second). */
    public static File wav(File dir, int ms) throws IOException {
        int rate = 8000;
        // 2000 ms gives 16 000 samples and 32 000 data bytes.
        int samples = rate * ms / 1000;
        // 44 = 12 (RIFF) + 24 (fmt) + 8 (data chunk header).
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size excludes its own 8 bytes: 36 + data bytes.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 out of 32767 stays well clear of clipping.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        // The name is fixed, so a second call in the same folder overwrites the file.
        File file = new File(dir, "tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** A WAV file of mu-law samples (format 7), 8000 bytes a second:
     * no decoder here plays it, so Media3 plays it on the clock alone. */
    public static byte[] muLawWav(int seconds) {
        int data = 8000 * seconds;
        // 12 (RIFF) + 26 (fmt with its 18-byte body) + 12 (fact) + 8 (data header).
        ByteBuffer b = ByteBuffer.allocate(12 + 26 + 12 + 8 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(4 + 26 + 12 + 8 + data).put("WAVE".getBytes());
        // Size 18 makes room for the trailing cbSize of 0. The format has 1 byte per sample, so
        // byte rate equals the sample rate.
        b.put("fmt ".getBytes()).putInt(18).putShort((short) 7).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).putShort((short) 0);
        // Non-PCM WAV files carry a fact chunk giving the sample count.
        b.put("fact".getBytes()).putInt(4).putInt(data);
        b.put("data".getBytes()).putInt(data);
        // 0xFF is mu-law's zero level, so the clip is silent.
        for (int i = 0; i < data; i++) b.put((byte) 0xFF);
        return b.array();
    }

    /** Runs the main looper, moving the clock on by stepMs each time, until done (10 s real time). */
    public static void runUntil(BooleanSupplier done, long stepMs) {
        // The deadline is wall-clock time, separate from the looper's fake clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Only work posted to the main looper moves with this clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                // The short real sleep lets the players' background threads catch up, since they
                // do not follow the fake clock.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Moves the clock on by ms, running what falls due on the main looper. */
    static void advance(long ms) {
        // Runs only the main looper and never waits for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Records every callback of a player. */
    static final class Recorder implements IVideoPlayer.Callback {
        volatile PlaybackInfo prepared;
        volatile String error;
        volatile boolean ended;
        /**
         * Null means no state report yet.
         */
        volatile Boolean playing;
        /**
         * -1 means onDurationChanged has not been called.
         */
        volatile long durationMs = -1;
        /**
         * The list is read by the test while reports may be added from another thread.
         */
        final List<Long> positions = new CopyOnWriteArrayList<>();

        @Override public void onPrepared(PlaybackInfo info) { prepared = info; }
        @Override public void onPlaybackStateChanged(boolean isPlaying) { playing = isPlaying; }
        @Override public void onPositionChanged(long positionMs) { positions.add(positionMs); }
        @Override public void onDurationChanged(long ms) { durationMs = ms; }
        @Override public void onTracksChanged() { }
        @Override public void onPlaybackEnded() { ended = true; }
        @Override public void onError(String message) { error = message; }
        @Override public void onVideoSizeChanged(int width, int height) { }
        @Override public void onBuffering(boolean buffering) { }
    }
}
