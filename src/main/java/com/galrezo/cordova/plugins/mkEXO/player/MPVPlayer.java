/*
 * Wraps the mpv engine behind the IVideoPlayer interface. Most native calls are posted to one
 * dedicated handler thread, and listener callbacks are posted back to the main looper. mpv is
 * initialized lazily on that thread by ensurePrepared: it creates the context, sets options, runs
 * init, subscribes to properties and starts a 500 ms position poll. A URL requested before a
 * surface exists is parked in pendingUrl and loaded once the surface listener attaches the
 * surface. Property changes and events from mpv update shared flags for buffering, end of stream,
 * video size and tracks, which are deduplicated before they reach the callback. release() marks
 * the instance dead, drops queued work and waits up to 3 s for native teardown on the mpv thread.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;
import com.caltator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import zechs.mpv.MPVLib;

/**
 * MPVPlayer - implements IVideoPlayer using the mpv video engine via MPVLib (JNI).
 */
public class MPVPlayer implements IVideoPlayer {

    private static final String TAG = "MPVPlayer";

    // Resolution threshold: switch to HW decode above 1080p
    private static final int HWDEC_WIDTH_THRESHOLD = 2000;
    private static final int HWDEC_HEIGHT_THRESHOLD = 1100;

    /**
     * Any mpv log line containing this substring is reported through dispatchError; all other log
     * output is ignored.
     */
    private static final String STREAM_FAILED_OPEN = "Failed to open";

    // Main thread handler for posting callbacks
    private final Handler main = new Handler(Looper.getMainLooper());
    
    // Handler of the mpv thread
    private Handler mpvHandler;
    /**
     * Besides owning the looper behind mpvHandler, isOnMpvThread compares the current thread
     * against it to avoid waiting on itself; release() nulls it after quitting.
     */
    private HandlerThread mpvThread;

    /**
     * Holds the application context rather than the one passed in; it is used for mpv directories,
     * bundled fonts and the subtitle typeface.
     */
    private final Context appContext;

    /**
     * The view whose surface listener drives native attach and detach; setVideoFitMode and
     * refreshSurfaceSize also read it, and it is null when nothing is attached.
     */
    private BaseVideoSurfaceView surfaceView;

    /**
     * Receives one cue per subtitle text change; while null, subtitle updates are dropped without
     * being cached.
     */
    private SubtitleView subtitleView;

    /**
     * Read on the mpv thread before posting, and read again on main inside the run* bridges,
     * because it may be cleared in between.
     */
    private IVideoPlayer.Callback callback;
    /**
     * True only while mpv holds a surface; URLs load at once when it is true and otherwise wait in
     * pendingUrl.
     */
    private boolean surfaceAttached = false;
    /**
     * Set only at the very end of ensurePrepared and cleared by event 1 or release; nearly every
     * mpv operation returns early while it is false.
     */
    private boolean prepared = false;
    /**
     * Volatile so that a flag set by release() on one thread is seen by listeners and by posts on
     * others; once true, postToMpv drops all new work.
     */
    private volatile boolean released = false;

    // Cached state, readable from any thread
    private volatile boolean lastIsPlaying = false;
    /**
     * Stays at -1 until mpv reports a duration; seconds are truncated to milliseconds.
     */
    private volatile long lastDurationMs = -1;
    /**
     * Stays at -1 until the first time-pos value arrives; it also serves as the dedup key for
     * position callbacks and is the start point recorded when buffering flips.
     */
    private volatile long lastPositionMs = -1;

    // Buffering & cache state
    private boolean buffering = false;
    /**
     * The position seen at the previous poll while buffering; setBuffering resets it to
     * lastPositionMs on every transition.
     */
    private long lastPosWhenBuffering = -1;
    /**
     * Counts consecutive polls in which the position advanced while buffering; reaching 2 (about
     * one second of progress) ends buffering.
     */
    private int bufferingProgressTicks = 0;

    // Pending first-load (set until surface attaches)
    private String pendingUrl = null;

    // Track counts
    private long lastTrackCount = -1;

    // Video size guard
    private int lastVideoW = -1, lastVideoH = -1;
    /**
     * Width and height arrive as separate events, so each is held here until both are positive;
     * the last pair sent to the callback is kept in lastVideoW/H for dedup. Both pairs reset to -1
     * on each new load.
     */
    private int pendingVideoW = -1, pendingVideoH = -1;

    // Cache / prepare state
    private boolean pausedForCache = false;
    /**
     * Combined with pausedForCache and cacheBufferingPercent by recomputeBuffering; no single flag
     * alone decides buffering.
     */
    private boolean seeking = false;
    /**
     * Starts at 100 so nothing counts as buffering before mpv reports; only values strictly
     * between 0 and 100 mean buffering, so 0 does not.
     */
    private int cacheBufferingPercent = 100;

    // Fit mode (DEFAULT behaves like FIT_TO_SCREEN: keepaspect yes, panscan 0)
    private VideoFitMode fitMode = VideoFitMode.DEFAULT;

    // Prepared guard - only fire onPrepared once
    private boolean preparedNotified = false;

    // Error dedup
    private String lastErr = "";
    /**
     * elapsedRealtime of the last error that was dispatched; suppressed repeats do not move it.
     */
    private long lastErrAt = 0;

    // Subtitle buffer
    private String lastSubText = "";

    // End-of-stream detection
    private boolean eofReached = false;
    /**
     * Ensures onPlaybackEnded fires once per load; both flags are cleared by resetEndedFlags on
     * each load and on event 6.
     */
    private boolean endedNotified = false;

    // Whether "mediacodec-copy" is the selected hwdec
    private boolean hwdecEnabled = false;

    // ---------- Surface lifecycle ----------

    private final BaseVideoSurfaceView.SurfaceListener surfaceListener = new BaseVideoSurfaceView.SurfaceListener() {
        @Override
        public void onSurfaceCreated(@NonNull Surface surface) {
            // Surface work is only posted, so attaching happens on the mpv thread in order with
            // every other queued native call.
            if (released) return;
            postToMpv(() -> handleSurfaceCreated(surface));
        }

        @Override
        public void onSurfaceDestroyed() {
            if (released) return;
            postToMpv(() -> {
                // released is checked again because release() can run between posting and
                // execution.
                if (!released) safeMpvDetachSurface();
            });
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            if (released) return;
            postToMpv(() -> {
                // Sizes reported before mpv is initialized are dropped; mpv cannot take properties
                // yet.
                if (released || !prepared) return;
                // Formatted as width x height, so 1920 and 1080 become "1920x1080".
                MPVLib.setPropertyString("android-surface-size", width + "x" + height);
            });
        }
    };

    /** For PlayerMultiTask opcode 0: the task surfaceListener queues when the surface is created. */
    static void runSurfaceCreated(MPVPlayer player, Surface surface) {
        player.handleSurfaceCreated(surface);
    }

    /** For PlayerDispatchTask opcode 0: the task surfaceListener queues when the surface goes away. */
    static void runSurfaceDestroyed(MPVPlayer player) {
        if (!player.released) player.safeMpvDetachSurface();
    }

    /** For PlayerIntDispatchTask opcode 0: the task surfaceListener queues when the surface is resized. */
    static void runSurfaceSizeChanged(MPVPlayer player, int width, int height) {
        if (player.released || !player.prepared) return;
        MPVLib.setPropertyString("android-surface-size", width + "x" + height);
    }

    private void handleSurfaceCreated(Surface surface) {
        if (released) return;
        // The surface may arrive before any play call, so mpv is initialized here if it is not
        // already.
        ensurePrepared();
        MPVLib.attachSurface(surface);
        surfaceAttached = true;
        // vo starts as "null" in ensurePrepared; real output is switched on only once a surface
        // exists, and safeMpvDetachSurface switches it back.
        MPVLib.setPropertyString("vo", "gpu-next");
        // applyFitModeInternal does nothing before mpv is prepared, so the stored mode is applied
        // again here.
        applyFitModeInternal();

        // Only the latest URL requested before attach is kept; it is cleared before loading so it
        // cannot be loaded twice.
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            setBuffering(true);
            MPVLib.command(new String[]{ "loadfile", url, "replace" });
        }
    }

    // ---------- Position polling ----------

    private final Runnable positionPoll = new Runnable() {
        @Override public void run() {
            if (released) return;
            try {
                // The position is read directly as well as observed, so the buffering heuristic
                // keeps running even when no time-pos events arrive.
                Double secs = MPVLib.getPropertyDouble("time-pos");
                if (secs != null) {
                    // Truncates toward zero: 12.3456 s becomes 12345 ms.
                    long ms = (long) (secs * 1000);
                    if (ms != lastPositionMs) dispatchPosition(ms);
                    if (buffering) {
                        // Example: buffering starts with the position at 10000; polls then read
                        // 10000 (no advance, ticks reset to 0), 10500 (ticks 1) and 11000 (ticks
                        // 2), so buffering is cleared.
                        if (lastPosWhenBuffering >= 0 && ms > lastPosWhenBuffering) {
                            bufferingProgressTicks++;
                            if (bufferingProgressTicks >= 2) setBuffering(false);
                        } else bufferingProgressTicks = 0;
                        lastPosWhenBuffering = ms;
                    }
                }
            } catch (Throwable ignored) {}
            // The poll reschedules itself every 500 ms until release, or until the handler has
            // been cleared.
            if (mpvHandler != null && !released) mpvHandler.postDelayed(this, 500);
        }
    };

    // ---------- MPV event observers ----------

    private final MPVLib.EventObserver eventObserver = new MPVLib.EventObserver() {
        // Change notifications without a value are ignored; only the typed overloads below act.
        @Override public void eventProperty(String property) {}
        @Override public void eventProperty(String property, long value) {
            switch (property) {
                // Example: width 1920 arrives while height is still -1, so it is only stored;
                // height 1080 then arrives and updateVideoSize(1920, 1080) fires.
                case "width": pendingVideoW = (int) value;
                    if (pendingVideoW > 0 && pendingVideoH > 0) updateVideoSize(pendingVideoW, pendingVideoH);
                    break;
                case "height": pendingVideoH = (int) value;
                    if (pendingVideoW > 0 && pendingVideoH > 0) updateVideoSize(pendingVideoW, pendingVideoH);
                    break;
                case "track-list/count":
                    // Track callbacks fire only when the count actually changes.
                    if (value != lastTrackCount) { lastTrackCount = value; dispatchTracksChanged(); }
                    // A prepared check is queued 50 ms later whenever tracks exist;
                    // notifyPreparedIfPossible ignores repeats after its first success.
                    if (value > 0) postToMpvDelayed(MPVPlayer.this::notifyPreparedIfPossible, 50);
                    break;
                case "cache-buffering-state":
                    // The cache fill percentage arrives as int64.
                    cacheBufferingPercent = (int) value;
                    recomputeBuffering();
                    break;
            }
        }
        @Override public void eventProperty(String property, boolean value) {
            switch (property) {
                // mpv reports pause, so playing is its negation; dispatchPlaying drops unchanged
                // values.
                case "pause": dispatchPlaying(!value); break;
                case "paused-for-cache": pausedForCache = value; recomputeBuffering(); break;
                case "seeking": seeking = value; recomputeBuffering(); break;
                // Both true and false are stored, but only true can fire the ended callback.
                case "eof-reached": eofReached = value; maybeFireEnded(); break;
            }
        }
        @Override public void eventProperty(String property, String value) {
            // Only the two subtitle text properties are observed as strings; anything else is
            // ignored.
            if ("sub-text".equals(property) || "sub-text-ass".equals(property)) {
                handlePropertyString(property, value);
            }
        }
        @Override public void eventProperty(String property, double value) {
            switch (property) {
                // Both values are truncated from seconds to whole milliseconds.
                case "time-pos": dispatchPosition((long) (value * 1000)); break;
                case "duration": dispatchDuration((long) (value * 1000)); break;
            }
        }
        @Override
        public void event(int eventId) {
            // Event ids are matched as raw numbers. 6 starts a buffering phase with fresh end
            // flags. 8 and 21 recompute buffering from the cached cache and seek state, and 8 also
            // queues a prepared check 200 ms later. 7 clears buffering and reports not playing. 1
            // forgets the prepared and attached state so that a later ensurePrepared runs the
            // whole setup again.
            if (eventId == 6) {
                resetEndedFlags();
                setBuffering(true);
            } else if (eventId == 8 || eventId == 21) {
                recomputeBuffering();
                if (eventId == 8) postToMpvDelayed(MPVPlayer.this::notifyPreparedIfPossible, 200);
            } else if (eventId == 7) {
                setBuffering(false);
                dispatchPlaying(false);
            } else if (eventId == 1) {
                prepared = false;
                surfaceAttached = false;
                preparedNotified = false;
                pendingUrl = null;
            }
        }
    };

    /** For MPVPlayerTimerTask opcode 0: the check eventObserver queues when the track count changes. */
    static void runEventProperty(MPVPlayer player) {
        player.notifyPreparedIfPossible();
    }

    /** For MPVPlayerTimerTask's other opcodes: the check eventObserver queues on a file-loaded event. */
    static void runEvent(MPVPlayer player) {
        player.notifyPreparedIfPossible();
    }

    private final MPVLib.LogObserver logObserver = (prefix, level, text) -> {
        // The level is never consulted; only the text decides whether a line becomes an error, and
        // it is prefixed with the mpv log prefix.
        if (text == null) return;
        if (text.contains(STREAM_FAILED_OPEN)) {
            dispatchError(prefix + ": " + text);
            return;
        }
    };

    // ---------- IVideoPlayer ----------

    /** For MPVPlayerHolder: the log observer. */
    static void runLogMessage(MPVPlayer player, String prefix, int level, String text) {
        player.logObserver.logMessage(prefix, level, text);
    }

    public MPVPlayer(Context context) {
        // The mpv thread is started at once, but mpv itself is not created until the first
        // ensurePrepared runs on that thread.
        this.appContext = context.getApplicationContext();
        startMpvThread();
    }

    @Override
    public void attachSurface(@NonNull BaseVideoSurfaceView targetView) {
        this.surfaceView = targetView;
        // The listener's onSurfaceCreated does the real native attach; initialization is queued
        // here so mpv can be ready before the surface exists.
        targetView.addSurfaceListener(surfaceListener);
        postToMpv(this::ensurePrepared);
    }

    @Override
    public void detachSurface() {
        // The listener is removed first so no further surface callbacks arrive; the native detach
        // is posted only when mpv is prepared.
        if (surfaceView != null) {
            surfaceView.removeSurfaceListener(surfaceListener);
            surfaceView = null;
        }
        if (! prepared || released) return;
        postToMpv(this::safeMpvDetachSurface);
    }

    @Override
    public void setCallback(@Nullable Callback cb) {
        // A plain field write; callbacks already posted check the field again on main.
        this.callback = cb;
    }

    @Override
    public void setSubtitleView(@Nullable SubtitleView view) {
        this.subtitleView = view;
        if (view != null) {
            // Subtitles are drawn in white with a black outline over transparent background and
            // window colors, using the bundled typeface.
            Typeface arabicTypeface = ResourcesCompat.getFont(appContext, R.font.noto_naskh_arabic_regular);

            CaptionStyleCompat style = new CaptionStyleCompat(
                    Color.WHITE,
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.BLACK,
                    arabicTypeface
            );

            subtitleView.setStyle(style);
            // With embedded styles and sizes off, the style above and the fractional size
            // (0.055965 of the view height) always win over styling inside the file.
            subtitleView.setApplyEmbeddedStyles(false);
            subtitleView.setApplyEmbeddedFontSizes(false);
            subtitleView.setFractionalTextSize(0.055965f);
        }
        // Any cues left in a reused view are cleared on main.
        if (view != null) main.post(() -> clearSubtitleCues(view));
    }

    @Override
    public void setVideoFitMode(@NonNull VideoFitMode mode) {
        this.fitMode = mode;
        BaseVideoSurfaceView sv = this.surfaceView;
        if (sv != null) {
            // The two fixed-ratio modes are enforced by the view's desired aspect ratio; mpv gets
            // the same settings as fit-to-screen and fills that box.
            if (mode == VideoFitMode.ASPECT_16_9) {
                sv.setDesiredAspectRatio(16f / 9f);
            } else if (mode == VideoFitMode.ASPECT_4_3) {
                sv.setDesiredAspectRatio(4f / 3f);
            } else {
                sv.clearDesiredAspectRatio();
            }
        }
        // If mpv is not prepared yet this does nothing, and handleSurfaceCreated applies the
        // stored mode later.
        postToMpv(this::applyFitModeInternal);
    }

    @Override
    public VideoFitMode getVideoFitMode() {
        return fitMode;
    }

    /** For MPVPlayerAction opcode 6. */
    static void runApplyFitMode(MPVPlayer player) {
        player.applyFitModeInternal();
    }

    private void applyFitModeInternal() {
        if (!prepared || released) return;
        try {
            // panscan 1.0 with keepaspect crops the picture to fill; keepaspect false stretches
            // it. Every branch sets video-aspect-override to "no", so the file's own aspect is
            // used.
            switch (fitMode) {
                case FIT_TO_SCREEN:
                    MPVLib.setPropertyBoolean("keepaspect", true);
                    MPVLib.setPropertyDouble("panscan", 0.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
                case CROP_TO_FILL:
                    MPVLib.setPropertyBoolean("keepaspect", true);
                    MPVLib.setPropertyDouble("panscan", 1.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
                case STRETCH_TO_FILL:
                    MPVLib.setPropertyBoolean("keepaspect", false);
                    MPVLib.setPropertyDouble("panscan", 0.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
                case DEFAULT:
                    MPVLib.setPropertyBoolean("keepaspect", true);
                    MPVLib.setPropertyDouble("panscan", 0.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
                case ASPECT_16_9:
                case ASPECT_4_3:
                    MPVLib.setPropertyBoolean("keepaspect", true);
                    MPVLib.setPropertyDouble("panscan", 0.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
            }
        } catch (Throwable t) {
            // A failure is only logged; the stored fitMode stays as set.
            Log.e(TAG, "applyFitModeInternal", t);
        }
    }

    @Override
    public void playUrl(@Nullable String url) {
        // Control calls only post, and the single handler thread runs them in order; calls made
        // after release are dropped without notice.
        postToMpv(() -> playUrlOnMpv(url));
    }

    @Override
    public void stopAndPlay(@Nullable String url) {
        postToMpv(() -> stopAndPlayOnMpv(url));
    }

    @Override
    public void play() {
        postToMpv(this::playOnMpv);
    }

    @Override
    public void pause() {
        postToMpv(this::pauseOnMpv);
    }

    @Override
    public void stop() {
        postToMpv(this::stopOnMpv);
    }

    @Override
    public void seekTo(long positionMs) {
        postToMpv(() -> seekToOnMpv(positionMs));
    }

    @Override
    public boolean isPlaying() {
        return lastIsPlaying;
    }

    @Override
    public long getDurationMs() {
        // Getters answer from volatile fields without touching mpv, and return -1 until the first
        // report.
        return lastDurationMs;
    }

    @Override
    public long getPositionMs() {
        return lastPositionMs;
    }

    @Override
    public void disableSubtitles() {
        postToMpv(this::disableSubtitlesOnMpv);
    }

    @Override
    public void autoSelectAudio() {
        postToMpv(this::autoSelectAudioOnMpv);
    }

    @Override
    public void disableAudio() {
        postToMpv(this::disableAudioOnMpv);
    }

    @Override
    public void autoSelectSubtitles() {
        postToMpv(this::autoSelectSubtitlesOnMpv);
    }

    @Override
    public List<TrackInfo> listAudioTracks() {
        // When called off the mpv thread this blocks the caller for up to 1 s.
        return queryTracksOnMpvThread("audio");
    }

    @Override
    public int getAudioTrackCount() {
        // Each count runs a full track query, including its blocking wait.
        return listAudioTracks().size();
    }

    @Override
    public List<TrackInfo> listSubtitleTracks() {
        return queryTracksOnMpvThread("sub");
    }

    @Override
    public int getSubtitleTrackCount() {
        return listSubtitleTracks().size();
    }

    @Override
    public CodecInfo getVideoCodecInfo() {
        // Returns the raw format name without the "video/" prefix that notifyPreparedIfPossible
        // adds.
        return queryCodecOnMpvThread("video-format");
    }

    @Override
    public CodecInfo getAudioCodecInfo() {
        return queryCodecOnMpvThread("audio-codec-name");
    }

    @Override
    public void selectAudioTrack(@NonNull String trackId) {
        postToMpv(() -> selectAudioTrackOnMpv(trackId));
    }

    @Override
    public void selectSubtitleTrack(@NonNull String trackId) {
        postToMpv(() -> selectSubtitleTrackOnMpv(trackId));
    }

    /** 
     * Passes the current size of the surface view to mpv as android-surface-size.
     */
    public void refreshSurfaceSize() {
        View sv = surfaceView;
        if (sv == null) {
            return;
        }
        final int width = sv.getWidth();
        final int height = surfaceView.getHeight();
        // Zero or negative sizes, as before layout, are skipped.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The size is read on the calling thread; only the property set is posted.
        postToMpv(() -> refreshSurfaceSizeOnMpv(width, height));
    }

    /**
     * Releases all mpv resources; the native teardown runs on the mpv thread.
     */
    @Override
    public void release() {
        // Makes release idempotent; a second call returns at once.
        if (released) return;
        
        // Set first so that listener callbacks and postToMpv calls already under way stop short.
        released = true;
        
        // Capture references
        final Handler localMpvHandler = mpvHandler;
        final HandlerThread localThread = mpvThread;
        
        // Clear callback immediately
        callback = null;
        
        // Remove UI handler callbacks
        try { main.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        
        // Detach surface listener
        final BaseVideoSurfaceView localSurface = surfaceView;
        if (localSurface != null) {
            try { localSurface.removeSurfaceListener(surfaceListener); } catch (Throwable ignored) {}
            surfaceView = null;
        }
        
        // Run final libmpv destruction on mpv thread
        if (localMpvHandler != null) {
            // Queued mpv work is dropped so the teardown runs next.
            try { localMpvHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
            final CountDownLatch latch = new CountDownLatch(1);
            try {
                // Posts straight to the handler, because postToMpv already refuses work once
                // released is true.
                localMpvHandler.post(() -> releaseOnMpv(latch));
                // Wait at most 3s for the native teardown, which may hang
                // in HW decoder shutdown.
                if (!latch.await(3, TimeUnit.SECONDS)) {
                    Log.w(TAG, "MPV release timeout — native may be hung in HW decoder shutdown");
                }
            } catch (Throwable ignored) {}
        }
        
        mpvHandler = null;
        if (localThread != null) {
            // quitSafely lets messages already due finish, so a teardown that is still running is
            // not cut off.
            try { localThread.quitSafely(); } catch (Throwable ignored) {}
        }
        mpvThread = null;
        // Reset so the getters and guards see a dead player even if the native teardown timed out.
        pendingUrl = null;
        prepared = false;
        preparedNotified = false;
        surfaceAttached = false;
        subtitleView = null;
    }

    // ---------- mpv thread start ----------

    private void startMpvThread() {
        mpvThread = new HandlerThread("mpv-player", 1);
        mpvThread.start();
        // One looper serializes all mpv work, which is what lets the mpv-thread methods share
        // fields without locks.
        mpvHandler = new Handler(mpvThread.getLooper());
    }

    // ---------- All native calls run on mpv-player thread ----------

    private void postToMpv(@NonNull Runnable r) {
        // Work is dropped without notice once released or after the handler is cleared, and post
        // failures are swallowed.
        if (released) return;
        Handler h = mpvHandler;
        if (h == null) return;
        try { h.post(r); } catch (Throwable ignored) {}
    }

    private void postToMpvDelayed(@NonNull Runnable r, long delayMs) {
        if (released) return;
        Handler h = mpvHandler;
        if (h == null) return;
        try { h.postDelayed(r, delayMs); } catch (Throwable ignored) {}
    }

    /** For MPVPlayerAction opcode 4. */
    static void runEnsurePrepared(MPVPlayer player) {
        player.ensurePrepared();
    }

    private void ensurePrepared() {
        // Idempotent: after the first success every later call returns here.
        if (prepared || released) return;

        // Resolves the config and cache directory paths used by the options below.
        MpvDirs.Dirs dirs = MpvDirs.prepare(appContext);

        // 1) Create MPV context ONCE
        MPVLib.create(appContext);
        File configDir = new File(dirs.configDir);

        // Make sure the bundled fonts are present in the config dir.
        MpvFontManager.ensureFonts(appContext, configDir);

        // 2) Options MUST be set BEFORE init()
        MPVLib.setOptionString("config", "yes");
        MPVLib.setOptionString("config-dir", dirs.configDir);
        MPVLib.setOptionString("gpu-shader-cache-dir", dirs.cacheDir);
        MPVLib.setOptionString("icc-cache-dir", dirs.cacheDir);

        // mpv runs with no video output until a surface is attached.
        MPVLib.setOptionString("vo", "null");
        MPVLib.setOptionString("gpu-context", "android");

        MPVLib.setOptionString("video-sync", "audio");
        MPVLib.setOptionString("profile", "fast");
        MPVLib.setOptionString("hwdec", "mediacodec");

        MPVLib.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1");

        MPVLib.setOptionString("opengl-es", "yes");
        MPVLib.setOptionString("vd-lavc-threads", "4");
        MPVLib.setOptionString("vd-lavc-fast", "yes");
        MPVLib.setOptionString("vd-lavc-skiploopfilter", "nonkey");
        MPVLib.setOptionString("interpolation", "no");
        MPVLib.setOptionString("blend-subtitles", "no");
        MPVLib.setOptionString("dither", "no");

        // Audio outputs are tried in list order, and output is downmixed to stereo 16-bit.
        MPVLib.setOptionString("ao", "audiotrack,opensles");
        MPVLib.setOptionString("audio-channels", "stereo");
        MPVLib.setOptionString("audio-format", "s16");
        MPVLib.setOptionString("audio-set-media-role", "yes");

        MPVLib.setOptionString("input-default-bindings", "yes");

        // 64 * 1024 * 1024 = 67108864 bytes each for the forward and back demuxer caches.
        MPVLib.setOptionString("demuxer-max-bytes", String.valueOf(64 * 1024 * 1024));
        MPVLib.setOptionString("demuxer-max-back-bytes", String.valueOf(64 * 1024 * 1024));
        MPVLib.setOptionString("tls-verify", "no");
        MPVLib.setOptionString("cache", "yes");
        // With cache pausing on, low cache pauses playback; this shows up through the observed
        // paused-for-cache flag.
        MPVLib.setOptionString("cache-pause", "yes");
        MPVLib.setOptionString("cache-pause-initial", "yes");

        // Prevent system font provider from overriding our bundled subtitle font.
        MPVLib.setOptionString("sub-font-provider", "none");
        // Point libass to our bundled fonts in the config directory.
        MPVLib.setOptionString("sub-fonts-dir", new File(dirs.configDir, "fonts").getAbsolutePath());


        // Network timeout for streams, in seconds
        MPVLib.setOptionString("network-timeout", "10");

        // With idle, mpv stays alive with no file loaded; with keep-open, it holds the file at its
        // end instead of unloading it, which lets eof-reached be observed.
        MPVLib.setOptionString("idle", "yes");
        MPVLib.setOptionString("keep-open", "yes");
        MPVLib.setOptionString("force-window", "yes");
        MPVLib.setOptionString("ytdl", "no");
        
        // Disable direct rendering in the lavc decoder.
        MPVLib.setOptionString("vd-lavc-dr", "no");

        // 3) NOW init ONCE
        MPVLib.init();

        // Subtitles stay off until a track is selected explicitly or by autoSelectSubtitles.
        MPVLib.setPropertyString("sid", "no");

        // Disable mpv's own position saving on quit.
        MPVLib.setOptionString("save-position-on-quit", "no");

        // 4) Preload observers/properties ONCE
        if (eventObserver != null) MPVLib.b.add(eventObserver);
        if (logObserver != null) MPVLib.c.add(logObserver);

        // mpv formats: 1 = string, 3 = flag, 4 = int64, 5 = double
        MPVLib.observeProperty("pause", 3);
        // Each observed property arrives through the eventObserver overload that matches its
        // format: flags as boolean, int64 as long, double, or string.
        MPVLib.observeProperty("time-pos", 5);
        MPVLib.observeProperty("duration", 5);
        MPVLib.observeProperty("paused-for-cache", 3);
        MPVLib.observeProperty("cache-buffering-state", 4);
        MPVLib.observeProperty("track-list/count", 4);
        MPVLib.observeProperty("width", 4);
        MPVLib.observeProperty("height", 4);
        MPVLib.observeProperty("sub-text", 1);
        MPVLib.observeProperty("sub-text-ass", 1);
        MPVLib.observeProperty("eof-reached", 3);
        MPVLib.observeProperty("seeking", 3);

        // The poll starts only once init is done, and it keeps itself going from then on.
        mpvHandler.post(positionPoll);

        // Set only after every step has run, so all operations guarded by prepared stay off until
        // observers are live.
        prepared = true;

        Log.i(TAG, "mpv initialized on thread: " + Thread.currentThread().getName());
    }

    // ---------- MPV operations (must run on mpv thread) ----------

    /** For MPVPlayerStringAction opcode 3. */
    static void runPlayUrl(MPVPlayer player, String rawUrl) {
        player.playUrlOnMpv(rawUrl);
    }

    private void playUrlOnMpv(String rawUrl) {
        if (released) return;
        ensurePrepared();

        // Per-file state is reset so the new file gets its own prepared notification, size report
        // and ended event.
        resetEndedFlags();
        preparedNotified = false;
        lastVideoW = -1; lastVideoH = -1;
        pendingVideoW = -1; pendingVideoH = -1;

        // "replace" swaps out the current file; without a surface the URL waits, and a later call
        // before attach overwrites it.
        if (surfaceAttached) {
            setBuffering(true);
            MPVLib.command(new String[]{ "loadfile", rawUrl, "replace" });
        } else {
            pendingUrl = rawUrl;
        }
    }

    /** For MPVPlayerStringAction opcode 0. */
    static void runStopAndPlay(MPVPlayer player, String rawUrl) {
        player.stopAndPlayOnMpv(rawUrl);
    }

    private void stopAndPlayOnMpv(String rawUrl) {
        if (released) return;
        ensurePrepared();

        resetEndedFlags();
        preparedNotified = false;
        lastVideoW = -1; lastVideoH = -1;
        pendingVideoW = -1; pendingVideoH = -1;

        // stop runs before loading, and a failed stop does not block the load.
        try { MPVLib.command(new String[]{ "stop" }); } catch (Throwable ignored) {}

        if (surfaceAttached) {
            setBuffering(true);
            MPVLib.command(new String[]{ "loadfile", rawUrl, "replace" });
        } else {
            pendingUrl = rawUrl;
        }
    }

    /** For MPVPlayerAction opcode 1. */
    static void runPlay(MPVPlayer player) {
        player.playOnMpv();
    }

    private void playOnMpv() {
        // Before mpv is prepared these commands are discarded, not queued.
        if (released || !prepared) return;
        MPVLib.setPropertyBoolean("pause", false);
    }

    /** For MPVPlayerAction opcode 3. */
    static void runPause(MPVPlayer player) {
        player.pauseOnMpv();
    }

    private void pauseOnMpv() {
        if (released || !prepared) return;
        MPVLib.setPropertyBoolean("pause", true);
    }

    /** For MPVPlayerAction opcode 7. */
    static void runStop(MPVPlayer player) {
        player.stopOnMpv();
    }

    private void stopOnMpv() {
        if (released || !prepared) return;
        try { MPVLib.command(new String[]{ "stop" }); } catch (Throwable t) {}
    }

    /** For MPVPlayerLongAction opcode 1. */
    static void runSeekTo(MPVPlayer player, long positionMs) {
        player.seekToOnMpv(positionMs);
    }

    private void seekToOnMpv(long positionMs) {
        if (released || !prepared) return;
        // Buffering is shown right away; it ends through recomputeBuffering or when the poll sees
        // the position advance.
        setBuffering(true);
        // Milliseconds become decimal seconds: 90500 becomes "90.5", an absolute target.
        MPVLib.command(new String[]{ "seek", String.valueOf(positionMs / 1000.0), "absolute" });
    }

    /** For MPVPlayerAction opcode 0. */
    static void runDisableSubtitles(MPVPlayer player) {
        player.disableSubtitlesOnMpv();
    }

    private void disableSubtitlesOnMpv() {
        if (released || !prepared) return;
        MPVLib.setPropertyString("sid", "no");
    }

    /** For MPVPlayerAction opcode 8. */
    static void runAutoSelectAudio(MPVPlayer player) {
        player.autoSelectAudioOnMpv();
    }

    private void autoSelectAudioOnMpv() {
        if (released || !prepared) return;
        MPVLib.setPropertyString("aid", "auto");
    }

    /** For MPVPlayerAction opcode 5. */
    static void runDisableAudio(MPVPlayer player) {
        player.disableAudioOnMpv();
    }

    private void disableAudioOnMpv() {
        if (released || !prepared) return;
        MPVLib.setPropertyString("aid", "no");
    }

    /** For MPVPlayerAction's other opcodes. */
    static void runAutoSelectSubtitles(MPVPlayer player) {
        player.autoSelectSubtitlesOnMpv();
    }

    private void autoSelectSubtitlesOnMpv() {
        if (released || !prepared) return;
        MPVLib.setPropertyString("sid", "auto");
        // Visibility is forced on so a track picked automatically is actually shown.
        MPVLib.setPropertyBoolean("sub-visibility", true);
    }

    private List<TrackInfo> queryTracksOnMpvThread(String type) {
        if (released || !prepared) return new ArrayList<>();
        
        // On the mpv thread, posting and waiting would always time out, because the same thread
        // must count the latch down; so it reads directly.
        if (isOnMpvThread()) return parseTracksInternal(type);

        final List<TrackInfo> result = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        // If the post is dropped because the player is released, the latch never counts down and
        // an empty list comes back after 1 s.
        postToMpv(() -> addTracksOnMpv(result, type, latch));
        // A list still being filled on the mpv thread is not handed out.
        try { if (latch.await(1, TimeUnit.SECONDS)) return result; } catch (InterruptedException ignored) {}
        return new ArrayList<>();
    }

    private CodecInfo queryCodecOnMpvThread(String propName) {
        if (released || !prepared) return emptyCodecInfo();
        
        // Direct read on the mpv thread, for the same reason as in the track query.
        if (isOnMpvThread()) return makeCodecInfo(MPVLib.getPropertyString(propName));

        final String[] result = { null };
        final CountDownLatch latch = new CountDownLatch(1);
        postToMpv(() -> queryCodecProperty(result, propName, latch));
        // After the 500 ms wait, whatever the slot holds is used; null gives a CodecInfo with a
        // null mime.
        try { latch.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        return makeCodecInfo(result[0]);
    }

    /** For MPVPlayerStringAction's other opcodes. */
    static void runSelectAudioTrack(MPVPlayer player, String id) {
        player.selectAudioTrackOnMpv(id);
    }

    private void selectAudioTrackOnMpv(String id) {
        if (released || !prepared) return;
        // The id is passed as mpv's track id string, as returned by parseTracksInternal.
        MPVLib.setPropertyString("aid", id);
    }

    /** For MPVPlayerStringAction opcode 1. */
    static void runSelectSubtitleTrack(MPVPlayer player, String id) {
        player.selectSubtitleTrackOnMpv(id);
    }

    private void selectSubtitleTrackOnMpv(String id) {
        if (released || !prepared) return;
        // Visibility is forced on in case it had been turned off.
        MPVLib.setPropertyString("sid", id);
        MPVLib.setPropertyBoolean("sub-visibility", true);
    }

    /** For MPVPlayerIntPairAction opcode 0. */
    static void runRefreshSurfaceSize(MPVPlayer player, int width, int height) {
        player.refreshSurfaceSizeOnMpv(width, height);
    }

    private void refreshSurfaceSizeOnMpv(int width, int height) {
        if (released || !prepared) return;
        MPVLib.setPropertyString("android-surface-size", width + "x" + height);
    }

    /** For MPVPlayerAction opcode 2. */
    static void runSafeDetachSurface(MPVPlayer player) {
        player.safeMpvDetachSurface();
    }

    private void safeMpvDetachSurface() {
        // Playback stops before the surface is removed, and vo is set back to "null" before
        // detaching; each step swallows its own failure.
        try { MPVLib.command(new String[]{ "stop" }); } catch (Throwable ignored) {}
        try {
            MPVLib.setPropertyString("vo", "null");
            MPVLib.detachSurface();
        } catch (Throwable ignored) {}
        // Cleared even when the native calls fail, so later loads wait in pendingUrl.
        surfaceAttached = false;
    }

    /** For PlayerMultiTask opcode 6: the teardown release queues. */
    static void runRelease(MPVPlayer player, CountDownLatch latch) {
        player.releaseOnMpv(latch);
    }

    private void releaseOnMpv(CountDownLatch latch) {
        // Each step is wrapped on its own so one failure does not skip the rest.
        try { MPVLib.b.remove(eventObserver); } catch (Throwable ignored) {}
        try { MPVLib.c.remove(logObserver); } catch (Throwable ignored) {}
        try { safeMpvDetachSurface(); } catch (Throwable ignored) {}
        try { MPVLib.command(new String[]{ "quit" }); } catch (Throwable ignored) {}
        try { MPVLib.destroy(); } catch (Throwable ignored) {}
        // Counting down always comes last, so the waiting release() is let go only after all
        // teardown steps have returned.
        latch.countDown();
    }

    // Selects "mediacodec-copy" above the 1080p thresholds and "mediacodec" otherwise,
    // then cycles the video track so the decoder is reinitialized.
    private void switchHwdecIfNeeded(int width, int height) {
        if (!prepared || released) return;
        boolean needsHw = width > HWDEC_WIDTH_THRESHOLD || height > HWDEC_HEIGHT_THRESHOLD;
        Log.d(TAG, "switchHwdecIfNeeded: " + width + "x" + height + " needsHw=" + needsHw
                + " hwdecEnabled=" + hwdecEnabled);
        if (needsHw == hwdecEnabled) return;
        try {
            if (needsHw) {
                Log.i(TAG, ">>> Resolution " + width + "x" + height + " > 1080p \u2192 HARDWARE decode");
                MPVLib.setPropertyString("hwdec", "mediacodec-copy");
                hwdecEnabled = true;
            } else {
                Log.i(TAG, ">>> Resolution " + width + "x" + height + " \u2264 1080p \u2192 SOFTWARE decode");
                MPVLib.setPropertyString("hwdec", "mediacodec");
                hwdecEnabled = false;
            }
            MPVLib.setPropertyString("vid", "no");
            MPVLib.setPropertyString("vid", "auto");
            Log.i(TAG, ">>> Decoder reinitialized via vid cycle, hwdec="
                    .concat(hwdecEnabled ? "mediacodec-copy" : "mediacodec"));
        } catch (Throwable t) {
            Log.e(TAG, "switchHwdecIfNeeded FAILED", t);
        }
    }

    // ---------- Callback dispatchers (post to main) ----------
    // The posted bridges check the callback again on main, since release() or setCallback(null) may
    // clear it first.

    /** For MPVPlayerBoolAction opcode 0: the callback dispatchPlaying posts. */
    static void runDispatchPlaying(MPVPlayer player, boolean playing) {
        if (player.callback != null) player.callback.onPlaybackStateChanged(playing);
    }

    private void dispatchPlaying(boolean playing) {
        // The cached value is updated even with no callback, so isPlaying stays correct.
        if (playing == lastIsPlaying) return;
        lastIsPlaying = playing;
        if (callback != null) main.post(() -> runDispatchPlaying(this, playing));
    }

    /** For MPVPlayerLongAction opcode 0: the callback dispatchPosition posts. */
    static void runDispatchPosition(MPVPlayer player, long ms) {
        if (player.callback != null) player.callback.onPositionChanged(ms);
    }

    private void dispatchPosition(long ms) {
        // Unchanged positions are dropped; both the poll and time-pos events feed this method.
        if (ms == lastPositionMs) return;
        lastPositionMs = ms;
        if (callback != null) main.post(() -> runDispatchPosition(this, ms));
    }

    /** For MPVPlayerLongAction's other opcodes: the callback dispatchDuration posts. */
    static void runDispatchDuration(MPVPlayer player, long ms) {
        if (player.callback != null) player.callback.onDurationChanged(ms);
    }

    private void dispatchDuration(long ms) {
        // Unchanged durations are dropped, so repeated reports of the same value fire once.
        if (ms == lastDurationMs) return;
        lastDurationMs = ms;
        if (callback != null) main.post(() -> runDispatchDuration(this, ms));
    }

    /** For MPVPlayerAction opcode 10: the callback dispatchTracksChanged posts. */
    static void runDispatchTracksChanged(MPVPlayer player) {
        if (player.callback != null) player.callback.onTracksChanged();
    }

    private void dispatchTracksChanged() {
        // There is no dedup here; the track-count observer only calls it when the count changes.
        if (callback != null) main.post(() -> runDispatchTracksChanged(this));
    }

    /** For MPVPlayerStringAction opcode 2: the callback dispatchError posts. */
    static void runDispatchError(MPVPlayer player, String what) {
        if (player.callback != null) player.callback.onError(what);
    }

    private void dispatchError(String what) {
        long now = SystemClock.elapsedRealtime();
        // Example: the same text at 1000 ms is sent, at 2500 ms dropped (gap 1500), at 4100 ms
        // sent (gap 3100); a different text is sent at once.
        if (what.equals(lastErr) && now - lastErrAt < 3000) return;
        lastErr = what;
        lastErrAt = now;
        if (callback != null) main.post(() -> runDispatchError(this, what));
    }

    /** For MPVPlayerIntPairAction's other opcodes: the callback updateVideoSize posts. */
    static void runUpdateVideoSize(MPVPlayer player, int w, int h) {
        if (player.callback != null) player.callback.onVideoSizeChanged(w, h);
    }

    private void updateVideoSize(int w, int h) {
        // Since && binds tighter than ||, this drops non-positive sizes or a pair equal to the
        // last one sent.
        if (w <= 0 || h <= 0 || w == lastVideoW && h == lastVideoH) return;
        lastVideoW = w;
        lastVideoH = h;
        if (callback != null) main.post(() -> runUpdateVideoSize(this, w, h));
    }

    /** For MPVPlayerBoolAction's other opcodes: the callback setBuffering posts. */
    static void runSetBuffering(MPVPlayer player, boolean value) {
        if (player.callback != null) player.callback.onBuffering(value);
    }

    private void setBuffering(boolean value) {
        // Only real transitions reach the callback; each transition restarts progress tracking
        // from the current position.
        if (buffering == value) return;
        buffering = value;
        bufferingProgressTicks = 0;
        lastPosWhenBuffering = lastPositionMs;
        if (callback != null) main.post(() -> runSetBuffering(this, value));
    }

    // ---------- Subtitles ----------

    private String stripAss(String sub) {
        if (sub == null) return "";
        // Strips brace override blocks and turns \N into newlines: "{\an8}Hi\Nyou" becomes "Hi"
        // and "you" on two lines, and null becomes "".
        return sub.replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").trim();
    }

    private void handlePropertyString(String key, String v) {
        // Plain text is preferred; the ASS text is used only while the last shown text is empty,
        // and once it has been shown further ASS updates are ignored until plain text clears it.
        if ("sub-text".equals(key)) updateSubtitleOverlay(v);
        else if ("sub-text-ass".equals(key) && (lastSubText == null || lastSubText.isEmpty()))
            updateSubtitleOverlay(stripAss(v));
    }

    /** For PlayerMultiTask opcode 4: the cues updateSubtitleOverlay posts. */
    static void applySubtitleText(String text, SubtitleView view) {
        applySubtitleCues(text, view);
    }

    private void updateSubtitleOverlay(String text) {
        SubtitleView view = subtitleView;
        if (view == null) return;
        // Null or empty text becomes "", which clears the cues.
        String clean = text != null && !text.isEmpty() ? text.replace("\\N", "\n").trim() : "";
        // Repeated text is skipped; the cache is updated before posting, on the mpv thread.
        if (clean.equals(lastSubText)) return;
        lastSubText = clean;
        main.post(() -> applySubtitleCues(clean, view));
    }

    /** For PlayerMultiTask opcode 5: the notification notifyPreparedIfPossible posts. */
    static void runNotifyPrepared(MPVPlayer player, PlaybackInfo info) {
        player.notifyPrepared(info);
    }

    private void notifyPreparedIfPossible() {
        // Without a callback nothing is marked as notified, so later triggers try again once one
        // is set.
        if (preparedNotified || callback == null || released) return;
        int w = 0, h = 0;
        try {
            Integer iw = MPVLib.getPropertyInt("width");
            Integer ih = MPVLib.getPropertyInt("height");
            if (iw != null && iw > 0) w = iw;
            if (ih != null && ih > 0) h = ih;
        } catch (Throwable ignored) {}
        List<TrackInfo> audio = parseTracksInternal("audio");
        List<TrackInfo> subs = parseTracksInternal("sub");
        // Returns without marking when no tracks and no positive size are known yet; a later
        // scheduled check retries.
        if (audio.isEmpty() && subs.isEmpty() && (w <= 0 || h <= 0)) return;
        // Duration may still be -1 if mpv has not reported one yet.
        long dur = lastDurationMs;
        CodecInfo video;
        try {
            String vf = MPVLib.getPropertyString("video-format");
            // A non-empty name gets a media-type prefix, so "h264" becomes "video/h264"; null or
            // empty is passed through as is.
            video = vf != null && !vf.isEmpty() ? makeCodecInfo("video/" + vf) : makeCodecInfo(vf);
        } catch (Throwable t) { video = emptyCodecInfo(); }
        CodecInfo au;
        try {
            String acn = MPVLib.getPropertyString("audio-codec-name");
            au = acn != null && !acn.isEmpty() ? makeCodecInfo("audio/" + acn) : makeCodecInfo(acn);
        } catch (Throwable t) { au = emptyCodecInfo(); }
        // Marked before posting, so the checks queued at 50 ms and 200 ms cannot both notify.
        preparedNotified = true;
        final PlaybackInfo info = new PlaybackInfo(dur, w, h, video, au, audio, subs);
        main.post(() -> notifyPrepared(info));
    }

    private void recomputeBuffering() {
        // Example: a fill of 45 means buffering; 100 or 0 does not, unless paused for cache or
        // seeking.
        boolean isBuffering = pausedForCache || seeking
                || (cacheBufferingPercent > 0 && cacheBufferingPercent < 100);
        setBuffering(isBuffering);
    }

    private List<TrackInfo> parseTracksInternal(String type) {
        List<TrackInfo> list = new ArrayList<>();
        try {
            Integer count = MPVLib.getPropertyInt("track-list/count");
            // A missing or zero count gives an empty list.
            if (count == null || count <= 0) return list;
            for (int i = 0; i < count; i++) {
                String p = "track-list/" + i + "/";
                String t = MPVLib.getPropertyString(p + "type");
                // An exact type match is required ("audio" or "sub"), and tracks without an id are
                // skipped.
                if (!type.equals(t)) continue;
                String id = MPVLib.getPropertyString(p + "id");
                if (id == null) continue;
                String lang = MPVLib.getPropertyString(p + "lang");
                String title = MPVLib.getPropertyString(p + "title");
                String codec = MPVLib.getPropertyString(p + "codec");
                boolean sel = "yes".equals(MPVLib.getPropertyString(p + "selected"));
                boolean def = "yes".equals(MPVLib.getPropertyString(p + "default"));
                boolean forced = "yes".equals(MPVLib.getPropertyString(p + "forced"));
                boolean ext = "yes".equals(MPVLib.getPropertyString(p + "external"));
                String name;
                // The name is chosen as language, then title, then type plus a 1-based index over
                // the whole list: a third track with neither is "audio 3".
                if (lang != null && !lang.isEmpty()) name = lang;
                else if (title != null && !title.isEmpty()) name = title;
                else name = type + " " + (i + 1);
                list.add(new TrackInfo(id, t, name, title, codec, sel, def, forced, ext));
            }
        } catch (Throwable t) { Log.e(TAG, "parseTracksInternal(" + type + ")", t); }
        return list;
    }

    private boolean isOnMpvThread() {
        HandlerThread thread = mpvThread;
        return thread != null && Thread.currentThread() == thread;
    }

    private void resetEndedFlags() {
        eofReached = false;
        endedNotified = false;
    }

    /** For MPVPlayerAction opcode 9: the callback maybeFireEnded posts. */
    static void runMaybeFireEnded(MPVPlayer player) {
        if (player.callback != null) player.callback.onPlaybackEnded();
    }

    private void maybeFireEnded() {
        // Fires once per load, and only after eof-reached has become true.
        if (endedNotified || !eofReached) return;
        endedNotified = true;
        // Buffering is cleared and playing is reported false before the ended callback is queued.
        setBuffering(false);
        dispatchPlaying(false);
        if (callback != null) main.post(() -> runMaybeFireEnded(this));
    }

    /**
     * Runs on main, and checks the callback again there.
     */
    private void notifyPrepared(PlaybackInfo info) { if (callback != null) callback.onPrepared(info); }


    // ---------- Static helpers ----------

    private static CodecInfo emptyCodecInfo() {
        return new CodecInfo(null, null, null, null, null, null, null);
    }

    private static CodecInfo makeCodecInfo(String mime) {
        // Only the mime slot is filled; the other six fields are null.
        return new CodecInfo(mime, null, null, null, null, null, null);
    }

    private static void applySubtitleCues(String text, SubtitleView view) {
        // Empty text clears the view; otherwise one cue with default placement is set, and the
        // view's style decides its look.
        if (text.isEmpty()) {
            view.setCues(Collections.emptyList());
        } else {
            view.setCues(Collections.singletonList(new Cue.Builder().setText(text).build()));
        }
    }

    /** For PlayerDispatchTask's other opcodes: the clearing setSubtitleView posts. */
    static void runSetSubtitleView(SubtitleView view) {
        clearSubtitleCues(view);
    }

    private static void clearSubtitleCues(SubtitleView view) {
        view.setCues(Collections.emptyList());
    }

    private static void queryCodecProperty(String[] result, String propName, CountDownLatch latch) {
        try { result[0] = MPVLib.getPropertyString(propName); } catch (Throwable ignored) {}
        // The countdown sits outside the try, so a failed read still lets the waiter go.
        latch.countDown();
    }

    public static void runQueryTracks(MPVPlayer player, List<TrackInfo> result, String type, CountDownLatch latch) {
        player.addTracksOnMpv(result, type, latch);
    }

    private void addTracksOnMpv(List<TrackInfo> result, String type, CountDownLatch latch) {
        try { result.addAll(parseTracksInternal(type)); } catch (Throwable ignored) {}
        // The countdown sits outside the try, so a failed parse still lets the waiter go, with
        // whatever was added.
        latch.countDown();
    }
}
