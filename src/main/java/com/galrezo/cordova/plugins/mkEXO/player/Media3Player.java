/*
 * Wraps a Media3 ExoPlayer behind IVideoPlayer. The constructor builds the player with a buffer
 * policy chosen by MediaType, loads over one process-wide OkHttp client, and wraps every data
 * source so an AssertionError from open, read or close becomes an IOException. PlayerListener
 * turns player events into Callback calls posted on the main looper, drives a 500 ms position poll
 * while playing, and sends onPrepared once per stream. A BaseVideoSurfaceView is bound through its
 * SurfaceListener: losing the surface pauses playback, and getting it back rebinds, moves live
 * streams to their default position and resumes. Audio and subtitle ids have the form
 * kind:group:track and are parsed back by ParsedId. After release sets torn, the methods guarded
 * by isUnusable return early.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.OptIn;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.cordova.DohDns;
import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;
import com.galrezo.cordova.plugins.mkEXO.player.utils.CodecNames;
import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;
import com.caltator.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implementation Media3 de l'{@link IVideoPlayer}.
 */
@OptIn(markerClass = UnstableApi.class)
public class Media3Player implements IVideoPlayer {

    private static final String TAG = "Media3Player";
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * Lower bound for the byte target computed in plafondTampon, whatever the heap size.
     */
    private static final int TAMPON_PLANCHER = 12 * MEGABYTE;
    /**
     * Divisor applied to the large heap class in plafondTampon: a 256 MB class gives 256 / 8 = 32
     * MB.
     */
    private static final int PART_DU_TAS = 8;

    /**
     * Shared by every instance in the process and built lazily by fluxClient(); volatile so the
     * unlocked first read in that method sees a fully built client.
     */
    private static volatile okhttp3.OkHttpClient fluxClient;

    /**
     * Application context taken in the constructor, so the player and its factories do not keep
     * the caller's Activity or view context.
     */
    private final Context appContext;
    /**
     * Read in initPlayer to pick the load control: VOD gets the longer buffers and every other
     * value gets the live ones.
     */
    private final MediaType mediaType;
    /**
     * Posts Callback notifications to the main looper; release clears its queue, so notifications
     * still pending are dropped.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by release and never cleared; once true, isUnusable makes the guarded methods
     * return without touching the released player.
     */
    private boolean torn = false;

    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private BaseVideoSurfaceView surfaceView;
    private SubtitleView subtitleView;
    private IVideoPlayer.Callback callback;

    /**
     * Last mode passed to setVideoFitMode; applyFitModeInternal maps it to a player scaling mode
     * at each bind.
     */
    private VideoFitMode fitMode = VideoFitMode.DEFAULT;
    /**
     * Guards notifyPrepared so onPrepared goes out once per stream; cleared by playUrl and
     * stopAndPlay.
     */
    private boolean preparedNotified = false;
    /**
     * Written by onSurfaceDestroyed and consumed, then reset, by onSurfaceCreated, so only a
     * stream that was playing when the surface went away is resumed.
     */
    private boolean wasPlayingBeforeSurfaceLoss = false;

    // Poller de position.
    private final Handler positionHandler = new Handler(Looper.getMainLooper());
    /**
     * True while positionPoll is scheduled; startPositionPoll checks it so two chains of the
     * runnable never run at once.
     */
    private boolean positionPollRunning = false;
    /**
     * Last position sent to the callback, shared by the poll and onPositionDiscontinuity so the
     * poll does not resend a value the discontinuity already reported; -1 until the first report.
     */
    private long lastPositionMs = -1L;
    private final Runnable positionPoll = new Runnable() {
        public void run() {
            // The runnable may still be queued when release runs; returning here also ends the
            // chain.
            if(isUnusable()) { positionPollRunning = false; return; }
            try {
                if(callback != null) {
                    long pos = getPositionMs();
                    // Sends only valid, changed positions: with successive reads of 1000, 1000 and
                    // 1500 the callback gets 1000 and 1500, and a -1 from getPositionMs is never
                    // sent.
                    if(pos >= 0 && pos != lastPositionMs) {
                        lastPositionMs = pos;
                        callback.onPositionChanged(pos);
                    }
                }
                // Reschedules itself every 500 ms only while playing; once playback stops the
                // chain ends, and onIsPlayingChanged restarts it through startPositionPoll.
                if(player.isPlaying()) {
                    positionHandler.postDelayed(this, 500);
                } else {
                    positionPollRunning = false;
                }
            } catch(Throwable t) {
                // Any failure ends the chain instead of rescheduling, so a bad player state cannot
                // keep it looping.
                positionPollRunning = false;
                Log.w(TAG, "media3 positionPoll after release/bad-state", t);
            }
        }
    };

    /**
     * Single instance, so release removes exactly the listener that initPlayer added.
     */
    private final Player.Listener listener = new PlayerListener();

    // Liaison du lecteur a la surface au fil de son cycle de vie
    private final BaseVideoSurfaceView.SurfaceListener surfaceListener = new BaseVideoSurfaceView.SurfaceListener() {
        // Rebinds the player to the new surface and then restores playback; the two try blocks are
        // separate, so a failed bind still lets the live jump and the resume run.
        public void onSurfaceCreated(Surface surface) {
            SurfaceView sv = surfaceView;
            if(sv == null) return;
            if(isUnusable()) return;
            try {
                player.setVideoSurfaceHolder(sv.getHolder());
                // Re-applied after every bind, so a fit mode chosen while no surface existed takes
                // effect now.
                applyFitModeInternal();
            } catch(Throwable t) {
                Log.w(TAG, "media3 onSurfaceCreated bind failed", t);
            }
            try {
                // A live stream kept its old position while the surface was gone;
                // seekToDefaultPosition moves it to the stream's default position, normally the
                // live edge, even if it was not playing before.
                if(player.isCurrentMediaItemLive()) {
                    player.seekToDefaultPosition();
                }
                if(wasPlayingBeforeSurfaceLoss) {
                    player.play();
                }
            } catch(Throwable t) {
                Log.w(TAG, "media3 onSurfaceCreated live-recovery failed", t);
            }
            // Reset even when the resume failed, so a later surface creation does not act on a
            // stale value.
            wasPlayingBeforeSurfaceLoss = false;
        }

        // Records whether playback was running before pausing, so that onSurfaceCreated resumes
        // only in that case, then detaches the surface that is about to become invalid.
        public void onSurfaceDestroyed() {
            if(isUnusable()) return;
            try {
                wasPlayingBeforeSurfaceLoss = player.isPlaying();
                if(wasPlayingBeforeSurfaceLoss) player.pause();
            } catch(Throwable t) {
                Log.w(TAG, "media3 onSurfaceDestroyed pause failed", t);
            }
            try {
                player.clearVideoSurface();
            } catch(Throwable t) {
                Log.w(TAG, "media3 onSurfaceDestroyed clear failed", t);
            }
        }
        public void onSurfaceSizeChanged(int w, int h) {
            // A size with zero width or height is ignored; only a real size triggers
            // refreshSurface, which copies the view size into the holder.
            if(w > 0 && h > 0 && !isUnusable()) {
                try { refreshSurface(); }
                catch(Throwable t) {
                    Log.w(TAG, "media3 onSurfaceSizeChanged refresh failed", t);
                }
            }
        }
    };

    /**
     * Last URL given to playUrl or rebuilt by addExternalSubtitle; addExternalSubtitle falls back
     * to it when no URL is passed.
     */
    private volatile String currentUrl = null;

    /**
     * Defaults to MediaType.LIVE, so the live load control is used.
     */
    public Media3Player(Context context) {
        this(context, MediaType.LIVE);
    }

    public Media3Player(Context context, MediaType mediaType) {
        this.appContext = context.getApplicationContext();
        this.mediaType = mediaType;
        // The player is built at once, so the other methods find it set from construction on.
        initPlayer();
    }

    /**
     * Guard used before touching player: release sets torn but leaves the field pointing at the
     * released ExoPlayer.
     */
    private boolean isUnusable() {
        return torn || player == null;
    }

    /**
     * Syncs the surface buffer size with the view and rebinds the holder; does nothing after
     * release, without a view, or while the surface is missing or invalid.
     */
    public void refreshSurface() {
        if(isUnusable()) return;
        SurfaceView sv = surfaceView;
        if(sv == null) return;
        android.view.SurfaceHolder holder = sv.getHolder();
        if(holder.getSurface() == null || !holder.getSurface().isValid()) return;
        int w = sv.getWidth();
        int h = sv.getHeight();
        // Example: a 1920x1080 view fixes the buffer at 1920x1080, while a view not yet measured
        // (0 wide) lets the holder follow the layout instead.
        if(w > 0 && h > 0) {
            holder.setFixedSize(w, h);
        } else {
            holder.setSizeFromLayout();
        }
        try {
            player.setVideoSurfaceHolder(holder);
            // Passes back the mode it already has, so the value is unchanged; the call only
            // re-issues it after the holder rebind.
            player.setVideoScalingMode(player.getVideoScalingMode());
        } catch(Throwable t) {
            Log.w(TAG, "media3 refreshSurface failed", t);
        }
    }

    /**
     * Double-checked lazy creation: the unlocked read handles the common case, and the
     * synchronized block re-checks so two threads racing here build only one client.
     */
    private static okhttp3.OkHttpClient fluxClient() {
        okhttp3.OkHttpClient c = fluxClient;
        if(c != null) return c;
        synchronized(Media3Player.class) {
            if(fluxClient == null) {
                // Host names are resolved by DohDns, connect and read time out after 15 s, and
                // redirects are followed, including switches between http and https.
                fluxClient = new okhttp3.OkHttpClient.Builder()
                        .dns(new DohDns())
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .build();
            }
            return fluxClient;
        }
    }

    /**
     * Network URIs go through OkHttp with the shared client and other schemes through
     * DefaultDataSource's own handlers; the result is wrapped, so every source it creates is a
     * SafeDataSource.
     */
    private DataSource.Factory buildDataSourceFactory() {
        OkHttpDataSource.Factory okFactory = new OkHttpDataSource.Factory(fluxClient());
        DefaultDataSource.Factory defFactory = new DefaultDataSource.Factory(appContext, okFactory);
        return new SafeDataSourceFactory(defFactory);
    }

    /**
     * Used by buildDataSourceFactory; each source the delegate creates is wrapped in a
     * SafeDataSource.
     */
    @OptIn(markerClass = UnstableApi.class)
    public static final class SafeDataSourceFactory implements DataSource.Factory {
        private final DataSource.Factory delegate;
        public SafeDataSourceFactory(DataSource.Factory delegate) { this.delegate = delegate; }
        @Override public DataSource createDataSource() {
            return new SafeDataSource(delegate.createDataSource());
        }
    }

    /**
     * Forwards every call to the wrapped source. Only open, read and close catch AssertionError
     * and rethrow it as IOException, the checked type those methods declare, so loading code
     * handles it like an ordinary I/O failure. getUri, getResponseHeaders and addTransferListener
     * pass straight through.
     */
    @OptIn(markerClass = UnstableApi.class)
    public static final class SafeDataSource implements DataSource {
        private final DataSource d;
        public SafeDataSource(DataSource d) { this.d = d; }
        @Override public void addTransferListener(TransferListener l) { d.addTransferListener(l); }
        @Override public long open(DataSpec spec) throws IOException {
            try { return d.open(spec); }
            catch(AssertionError a) { throw new IOException("Redirection invalide renvoyée par le serveur", a); }
        }
        @Override public int read(byte[] b, int o, int len) throws IOException {
            try { return d.read(b, o, len); }
            catch(AssertionError a) { throw new IOException("Erreur de lecture du flux", a); }
        }
        @Override public android.net.Uri getUri() { return d.getUri(); }
        @Override public Map<String, List<String>> getResponseHeaders() { return d.getResponseHeaders(); }
        @Override public void close() throws IOException {
            try { d.close(); }
            catch(AssertionError a) { throw new IOException("Erreur à la fermeture du flux", a); }
        }
    }

    /**
     * Wished byte targets given to plafondTampon, which may lower them on small heaps.
     */
    private static final int LIVE_TARGET_BUFFER_BYTES = 32 * MEGABYTE;
    private static final int VOD_TARGET_BUFFER_BYTES = 64 * MEGABYTE;

    /**
     * Returns min(souhaite, max(TAMPON_PLANCHER, heap / PART_DU_TAS MB)) from the large heap
     * class. Live example with 32 MB wished: a 512 MB heap gives 64, so 32 is kept; 128 gives 16
     * MB; 64 gives 8, raised to the 12 MB floor. Without the service, with a class of zero or
     * less, or on any exception, the wish is returned unchanged.
     */
    private static int plafondTampon(Context context, int souhaite) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(am != null) {
                int tasMo = am.getLargeMemoryClass();
                if(tasMo > 0) {
                    int retenu = Math.min(souhaite,
                            Math.max(TAMPON_PLANCHER, (tasMo / PART_DU_TAS) * MEGABYTE));
                    Log.i(TAG, "tampon media3 : tas=" + tasMo + " Mo, retenu=" + (retenu / MEGABYTE)
                            + " Mo (souhaite " + (souhaite / MEGABYTE) + " Mo)");
                    return retenu;
                }
            }
        } catch(Throwable t) {
            Log.w(TAG, "plafondTampon: lecture du tas impossible, valeur par defaut", t);
        }
        return souhaite;
    }

    /**
     * Live buffering in DefaultLoadControl's argument order: keep at least 2 s and at most 30 s,
     * start playback after 0.5 s, and restart after a rebuffer once 1.5 s is buffered; because
     * time is prioritized, these durations prevail over the byte target.
     */
    private static LoadControl buildLiveLoadControl(Context context) {
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        2_000,
                        30_000,
                        500,
                        1_500
                )
                .setTargetBufferBytes(plafondTampon(context, LIVE_TARGET_BUFFER_BYTES))
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
    }

    /**
     * Same layout for VOD with larger values: 5 s minimum, 50 s maximum, 2.5 s to start and 5 s
     * after a rebuffer, against a 64 MB wished target.
     */
    private static LoadControl buildVodLoadControl(Context context) {
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        5_000,
                        50_000,
                        2_500,
                        5_000
                )
                .setTargetBufferBytes(plafondTampon(context, VOD_TARGET_BUFFER_BYTES))
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
    }

    /**
     * Called from the constructor, so the load control and data source chosen here hold for the
     * player's whole life.
     */
    private void initPlayer() {
        LoadControl loadControl = (mediaType == MediaType.VOD)
                ? buildVodLoadControl(appContext)
                : buildLiveLoadControl(appContext);

        trackSelector = new DefaultTrackSelector(appContext);

        // Extension decoders are used when bundled, and decoder fallback lets a renderer try
        // another decoder when the first one fails to initialise.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(appContext)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(appContext, renderersFactory)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSourceFactory()))
                .setLoadControl(loadControl)
                .build();

        // Seeks land on the sync frame nearest the target instead of decoding up to the exact
        // time.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);

        // Registered before any media is set, so no state change is missed; release removes it
        // first.
        player.addListener(listener);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
    }

    // ---- Cycle de vie ----

    @Override
    public void attachSurface(BaseVideoSurfaceView surface) {
        // The listener is registered before the check below, so a surface created later is bound
        // by onSurfaceCreated, while one that is already valid is bound right away.
        if(isUnusable()) return;
        this.surfaceView = surface;
        surface.addSurfaceListener(surfaceListener);
        SurfaceHolder holder = surface.getHolder();
        // je me greffe a la surface si elle est deja valide, sinon le SurfaceListener assurera la liaison via onSurfaceCreated().
        if(holder.getSurface() != null && holder.getSurface().isValid()) {
            try {
                player.setVideoSurfaceHolder(holder);
            } catch(Throwable t) {
                Log.w(TAG, "media3 attachSurface failed", t);
            }
        }
        // Applied even when the surface is not yet valid, because the scaling mode is a player
        // setting kept for the next bind.
        applyFitModeInternal();
    }

    @Override
    public void detachSurface() {
        // Works after release too: the listener is always removed, and only the player call is
        // skipped once torn is set.
        if(surfaceView != null) {
            surfaceView.removeSurfaceListener(surfaceListener);
            surfaceView = null;
        }
        if(!torn && player != null) {
            try {
                player.clearVideoSurface();
            } catch(Throwable t) {
                Log.w(TAG, "media3 detachSurface failed", t);
            }
        }
    }

    @Override
    public void release() {
        // torn is set first so the poll, the surface callbacks and posted work all see isUnusable;
        // each step has its own try, so one failure does not skip the rest. The listener is
        // removed before stop, so stopping posts no further callbacks.
        torn = true;
        try { stopPositionPoll(); } catch(Throwable ignored) {}
        try { positionHandler.removeCallbacksAndMessages(null); } catch(Throwable ignored) {}
        try { mainHandler.removeCallbacksAndMessages(null); } catch(Throwable ignored) {}
        try { player.removeListener(listener); } catch(Throwable ignored) {}

        try { player.stop(); } catch(Throwable ignored) {}
        try { player.clearVideoSurface(); } catch(Throwable ignored) {}
        try { player.clearMediaItems(); } catch(Throwable ignored) {}
        try { player.release(); } catch(Throwable ignored) {}
        // Clears the last drawn cue, since the removed listener will send no more cues.
        try { if(subtitleView != null) subtitleView.setCues(Collections.emptyList()); } catch(Throwable ignored) {}
        try { if(surfaceView != null) surfaceView.removeSurfaceListener(surfaceListener); } catch(Throwable ignored) {}
        callback = null;
        subtitleView = null;
        surfaceView = null;
    }

    /** For PlayerMultiTask opcode 7: the error playUrl posts. */
    static void dispatchError(Media3Player player, String msg) {
        // Reads the callback once and skips the call when none is set, as the posted error in
        // playUrl does.
        IVideoPlayer.Callback cb = player.callback;
        if(cb != null) cb.onError(msg);
    }

    // ---- Contrôle de lecture ----
    @Override
    public void playUrl(String url) {
        if(isUnusable()) return;
        // Errors thrown while setting up the item are reported here by a posted onError with a
        // "Media3: " prefix; errors during loading arrive later through onPlayerError.
        currentUrl = url;
        // A new stream sends its own onPrepared.
        preparedNotified = false;
        try {
            MediaItem item = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            player.setMediaItem(item);
            player.prepare();
            player.play();
        } catch(Throwable t) {
            Log.e(TAG, "media3 playUrl failed: " + url, t);
            if(callback != null) {
                final String msg = "Media3: " + t.getMessage();
                // The callback is read again inside the post, so a release or setCallback(null)
                // before it runs drops the message.
                mainHandler.post(() -> {
                    IVideoPlayer.Callback cb = callback;
                    if(cb != null) cb.onError(msg);
                });
            }
        }
    }

    /** For Media3PlayerAction opcode 0: the state change stop posts. */
    static void dispatchStop(Media3Player player) {
        IVideoPlayer.Callback cb = player.callback;
        if(cb != null) cb.onPlaybackStateChanged(false);
    }

    /**
     * Stops the poll first so no position tick follows; unlike stopAndPlay, it posts an explicit
     * onPlaybackStateChanged(false) and empties the subtitle view.
     */
    @Override public void stop() {
        if(isUnusable()) return;
        stopPositionPoll();
        try { player.stop(); } catch(Throwable t) {
            Log.w(TAG, "media3 stop failed", t);
        }
        if(callback != null) {
            mainHandler.post(() -> {
                IVideoPlayer.Callback cb = callback;
                if(cb != null) cb.onPlaybackStateChanged(false);
            });
        }
        if(subtitleView != null) subtitleView.setCues(Collections.emptyList());
    }
    /**
     * Clears cues before playUrl so the old stream's last subtitle does not sit over the new one;
     * no stopped-state notification is posted on this path.
     */
    @Override public void stopAndPlay(String url) {
        if(isUnusable()) return;
        preparedNotified = false;
        stopPositionPoll();
        try { player.stop(); } catch(Throwable t) {
            Log.w(TAG, "media3 stop (zap) failed", t);
        }
        if(subtitleView != null) subtitleView.setCues(Collections.emptyList());
        playUrl(url);
    }

    @Override public void play() {
        if(isUnusable()) return;
        try { player.play(); } catch(Throwable t) {
            Log.w(TAG, "media3 play failed", t);
        }
    }
    @Override public void pause() {
        if(isUnusable()) return;
        try { player.pause(); } catch(Throwable t) {
            Log.w(TAG, "media3 pause failed", t);
        }
    }
    @Override public void seekTo(long ms) {
        if(isUnusable()) return;
        // Negative targets are clamped, so seekTo(-500) seeks to 0.
        try { player.seekTo(Math.max(0, ms)); } catch(Throwable t) {
            Log.w(TAG, "media3 seekTo failed", t);
        }
    }

    @Override
    public boolean isPlaying() {
        if(isUnusable()) return false;
        try { return player.isPlaying(); } catch(Throwable t) { return false; }
    }

    @Override
    public long getDurationMs() {
        // Duration is C.TIME_UNSET before preparation and for many live streams, and that is
        // reported as -1; so are a released player and any exception.
        if(isUnusable()) return -1;
        try {
            long d = player.getDuration();
            return d == C.TIME_UNSET ? -1 : d;
        } catch(Throwable t) { return -1; }
    }
    @Override
    public long getPositionMs() {
        // Same -1 convention as getDurationMs; the position poll never forwards -1.
        if(isUnusable()) return -1;
        try {
            long p = player.getCurrentPosition();
            return p == C.TIME_UNSET ? -1 : p;
        } catch(Throwable t) { return -1; }
    }

    // ---- Listener ----
    @Override
    public void setCallback(IVideoPlayer.Callback cb) { this.callback = cb; }

    // ---- Pistes audio ----
    @Override
    public List<TrackInfo> listAudioTracks() { return listTracksForType(C.TRACK_TYPE_AUDIO, "audio"); }
    @Override
    public void selectAudioTrack(String id) { selectTrackInternal(id, C.TRACK_TYPE_AUDIO); }
    @Override
    public void disableAudio() {
        // Turns the audio type off but keeps any override, so autoSelectAudio or selectAudioTrack
        // is needed to hear audio again.
        if(isUnusable()) return;
        TrackSelectionParameters p = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build();
        player.setTrackSelectionParameters(p);
    }
    @Override
    public void autoSelectAudio() {
        // Re-enables audio and drops manual overrides, which gives the choice back to the track
        // selector's defaults.
        if(isUnusable()) return;
        TrackSelectionParameters p = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .build();
        player.setTrackSelectionParameters(p);
    }

    // ---- Pistes sous-titres ----
    @Override
    public List<TrackInfo> listSubtitleTracks() { return listTracksForType(C.TRACK_TYPE_TEXT, "sub"); }

    @Override
    public void selectSubtitleTrack(String id) { selectTrackInternal(id, C.TRACK_TYPE_TEXT); }

    @Override
    public void disableSubtitles() {
        if(isUnusable()) return;
        TrackSelectionParameters p = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build();
        player.setTrackSelectionParameters(p);
        // Empties the view at once instead of waiting for the player to report new cues.
        if(subtitleView != null) subtitleView.setCues(Collections.emptyList());
    }
    @Override
    public void autoSelectSubtitles() {
        if(isUnusable()) return;
        TrackSelectionParameters p = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build();
        player.setTrackSelectionParameters(p);
    }

    // ---- Infos codec ----
    @Override
    public CodecInfo getVideoCodecInfo() { return codecFromSelected(C.TRACK_TYPE_VIDEO); }
    @Override
    public CodecInfo getAudioCodecInfo() { return codecFromSelected(C.TRACK_TYPE_AUDIO); }
    /**
     * Builds the full list to count it, so the result is the number of tracks across all audio
     * groups of the current tracks.
     */
    @Override
    public int getAudioTrackCount() { return listAudioTracks().size(); }
    @Override
    public int getSubtitleTrackCount() { return listSubtitleTracks().size(); }

    /** For Media3PlayerAction's other opcodes: the refresh setVideoFitMode posts to the view. */
    static void refreshSurfaceSafely(Media3Player player) {
        // Same guarded refresh as the one setVideoFitMode posts: returns when released or without
        // a view, and only logs failures.
        try {
            if(player.isUnusable() || player.surfaceView == null) return;
            player.refreshSurface();
        } catch(Throwable t) {
            Log.w(TAG, "media3 setVideoFitMode refresh failed", t);
        }
    }

    // ---- Ratio d'image ----
    @Override
    public void setVideoFitMode(VideoFitMode mode) {
        // Aspect modes set a ratio on the view (16/9 ≈ 1.778, 4/3 ≈ 1.333) and keep plain
        // scale-to-fit; every other mode clears the ratio. Without a view, only the mode is stored
        // and applied to the player.
        if(isUnusable()) return;
        this.fitMode = mode;
        if(surfaceView != null) {
            if(this.fitMode == VideoFitMode.ASPECT_16_9) {
                surfaceView.setDesiredAspectRatio(16f / 9f);
            } else if(this.fitMode == VideoFitMode.ASPECT_4_3) {
                surfaceView.setDesiredAspectRatio(4f / 3f);
            } else {
                surfaceView.clearDesiredAspectRatio();
            }
        }
        applyFitModeInternal();
        if(surfaceView != null) {
            // Queued on the view instead of run now; the re-check inside covers a release or
            // detach that happens before it runs.
            surfaceView.post(() -> {
                try {
                    if(isUnusable() || surfaceView == null) return;
                    refreshSurface();
                } catch(Throwable t) {
                    Log.w(TAG, "media3 setVideoFitMode refresh failed", t);
                }
            });
        }
    }
    @Override
    public VideoFitMode getVideoFitMode() { return fitMode; }

    // ---- Pistes directement chargées ----
    @Override
    public void addExternalSubtitle(Uri uri, String mime, String lang, String playerUrl) {
        // Re-prepares the stream with this single subtitle configuration and keeps the play state:
        // a VOD at 42 s restarts at 42 s, and a live stream restarts at its default position. An
        // earlier external subtitle is dropped, because the new item carries only this one.
        // preparedNotified is not reset, so no second onPrepared follows.
        if(isUnusable()) return;
        // A null or empty playerUrl falls back to currentUrl; with neither, nothing is done.
        final String url = (playerUrl != null && !playerUrl.isEmpty()) ? playerUrl : this.currentUrl;
        if(url == null || url.isEmpty()) return;
        try {
            final long position = player.getCurrentPosition();
            final boolean wasPlaying = player.getPlayWhenReady();
            final boolean wasLive = player.isCurrentMediaItemLive();
            // Marked default so the track selector may pick it without an explicit
            // selectSubtitleTrack.
            MediaItem.SubtitleConfiguration sub =
                    new MediaItem.SubtitleConfiguration.Builder(uri)
                            .setMimeType(mime)
                            .setLanguage(lang)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build();
            MediaItem item = new MediaItem.Builder()
                    .setUri(Uri.parse(url))
                    .setSubtitleConfigurations(Collections.singletonList(sub))
                    .build();
            currentUrl = url;
            // setMediaItem refait une preparation : sans position explicite on repartirait au debut.
            // Un live repart au direct (C.TIME_UNSET), un VOD a la position memorisee.
            long startPos = wasLive ? C.TIME_UNSET : position;
            player.setMediaItem(item, startPos);
            player.prepare();
            player.setPlayWhenReady(wasPlaying);
        } catch(Throwable t) {
            Log.w(TAG, "media3 addExternalSubtitle failed", t);
        }
    }

    // ---- Vue sous-titres ----
    @Override
    public void setSubtitleView(SubtitleView view) {
        // The view is stored even when null, which stops cue drawing in onCues; a non-null view
        // gets a fixed style of white text, transparent background and window, a black outline and
        // the bundled font.
        this.subtitleView = view;
        if(view == null) return;
        Typeface typeface = ResourcesCompat.getFont(appContext, R.font.noto_naskh_arabic_regular);
        CaptionStyleCompat style = new CaptionStyleCompat(
                Color.WHITE,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                typeface
        );
        view.setStyle(style);
        // Styles and sizes embedded in the stream are ignored, so this style and size apply to
        // every subtitle track.
        view.setApplyEmbeddedStyles(false);
        view.setApplyEmbeddedFontSizes(false);
        // Text height as a fraction of the view's height, per SubtitleView.
        view.setFractionalTextSize(0.055965f);
    }

    // ---- Helpers privés ----
    private List<TrackInfo> listTracksForType(int trackType, String kindLabel) {
        // Ids are kind:group:track, built from indices into all groups of the current tracks with
        // other types included, so the first audio group is "audio:1:0" when group 0 is video. The
        // ids hold only until the tracks change.
        List<TrackInfo> out = new ArrayList<>();
        if(isUnusable()) return out;
        Tracks tracks;
        try { tracks = player.getCurrentTracks(); }
        catch(Throwable t) {
            Log.w(TAG, "media3 listTracks failed", t);
            return out;
        }
        List<Tracks.Group> groups = tracks.getGroups();
        for(int gi = 0; gi < groups.size(); gi++) {
            Tracks.Group g = groups.get(gi);
            if(g.getType() != trackType) continue;
            for(int ti = 0; ti < g.length; ti++) {
                Format f = g.getTrackFormat(ti);
                String id = kindLabel + ":" + gi + ":" + ti;
                String lang = f.language;
                String label = f.label;
                // Codec string when known, else the sample MIME type.
                String codec = f.codecs != null ? f.codecs : f.sampleMimeType;
                boolean selected = g.isTrackSelected(ti);
                boolean forced = (f.selectionFlags & C.SELECTION_FLAG_FORCED) != 0;
                boolean isDefault = (f.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
                // The display name falls back from language to label to a counter: the second
                // track of a group with neither gives "audio 2" or "sub 2".
                String fallback = (lang != null && !lang.isEmpty()) ? lang :
                        (label != null && !label.isEmpty()) ? label : (kindLabel + " " + (ti + 1));
                out.add(new TrackInfo(id, kindLabel, fallback, label, codec,
                        selected, isDefault, forced, false));
            }
        }
        return out;
    }

    private void selectTrackInternal(String id, int trackType) {
        // Rejects ids whose indices fall outside the current groups or point to a group of another
        // type, so a subtitle id passed to selectAudioTrack does nothing. A valid id re-enables
        // the type and sets an override for that group and track, replacing any earlier override
        // of the same type.
        if(isUnusable()) return;
        ParsedId p = ParsedId.parse(id);
        if(p == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<Tracks.Group> groups = tracks.getGroups();
        if(p.groupIndex < 0 || p.groupIndex >= groups.size()) return;
        Tracks.Group g = groups.get(p.groupIndex);
        if(g.getType() != trackType) return;
        if(p.trackIndex < 0 || p.trackIndex >= g.length) return;
        TrackSelectionOverride ov = new TrackSelectionOverride(g.getMediaTrackGroup(), p.trackIndex);
        TrackSelectionParameters params = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(trackType, false)
                .setOverrideForType(ov)
                .build();
        player.setTrackSelectionParameters(params);
    }

    @androidx.annotation.OptIn(markerClass = UnstableApi.class)
    public static final class ParsedId {
        final int groupIndex; final int trackIndex;
        public ParsedId(int g, int t) { groupIndex=g; trackIndex=t; }
        /**
         * Only the number of parts and the two numbers are checked, and the kind prefix is
         * ignored: "sub:2:0" gives group 2, track 0, while "sub:2" or "sub:x:0" gives null.
         */
        public static ParsedId parse(String id) {
            String[] split = id.split(":");
            if(split.length != 3) return null;
            try { return new ParsedId(Integer.parseInt(split[1]), Integer.parseInt(split[2])); }
            catch(Throwable t) { return null; }
        }
    }

    private CodecInfo codecFromSelected(int trackType) {
        // Reports the first selected track of the type in group order; with nothing selected or a
        // released player, every field is null. Video fills width, height and frame rate, audio
        // fills channels and sample rate, and each is left null when the format reports zero or
        // less.
        if(isUnusable()) return new CodecInfo(null, null, null, null, null, null, null);
        Tracks tracks;
        try { tracks = player.getCurrentTracks(); }
        catch(Throwable t) { return new CodecInfo(null, null, null, null, null, null, null); }
        for(Tracks.Group g : tracks.getGroups()) {
            if(g.getType() != trackType) continue;
            for(int i = 0; i < g.length; i++) {
                if(g.isTrackSelected(i)) {
                    Format f = g.getTrackFormat(i);
                    String codecs = f.codecs; // ex. "avc1.640029", "hvc1...", "ac-3"...
                    String mime = f.sampleMimeType; // ex. "video/avc", "audio/ac3"...
                    String raw = codecs != null ? codecs : mime;
                    // libelle normalise via CodecNames
                    String canonical;
                    if(trackType == C.TRACK_TYPE_VIDEO) {
                        canonical = CodecNames.videoFromMedia3(codecs, mime);
                    } else if(trackType == C.TRACK_TYPE_AUDIO) {
                        canonical = CodecNames.audioFromMedia3(codecs, mime);
                    } else {
                        canonical = raw;
                    }
                    if(trackType == C.TRACK_TYPE_VIDEO) {
                        Integer w = f.width > 0 ? f.width : null;
                        Integer h = f.height > 0 ? f.height : null;
                        Float fps = f.frameRate > 0 ? f.frameRate : null;
                        return new CodecInfo(canonical, raw, w, h, fps, null, null);
                    } else if(trackType == C.TRACK_TYPE_AUDIO) {
                        Integer channels = f.channelCount > 0 ? f.channelCount : null;
                        Integer rate = f.sampleRate > 0 ? f.sampleRate : null;
                        return new CodecInfo(canonical, raw, null, null, null, channels, rate);
                    }
                }
            }
        }
        return new CodecInfo(null, null, null, null, null, null, null);
    }

    private void applyFitModeInternal() {
        // Both fill modes use the cropping scale mode; DEFAULT and the aspect-ratio modes use
        // plain scale-to-fit, the ratio itself being set on the view by setVideoFitMode.
        if(isUnusable()) return;
        switch(fitMode) {
            case STRETCH_TO_FILL:
            case CROP_TO_FILL:
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                break;
            case DEFAULT:
            default:
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                break;
        }
    }

    /** For PlayerMultiTask opcode 8: the notification notifyPrepared posts. */
    static void dispatchPrepared(Media3Player player, PlaybackInfo info) {
        // Calls the callback without a null check, so a callback must be set when this runs.
        player.callback.onPrepared(info);
    }

    private void notifyPrepared() {
        // Sent at most once per stream: READY can fire again after each rebuffer, and
        // preparedNotified is reset only by playUrl (and so stopAndPlay).
        if(isUnusable() || preparedNotified || callback == null) return;
        // An audio-only stream reports a 0x0 size, which is passed on as is; w and h also stay 0
        // if no size object comes back.
        VideoSize size = player.getVideoSize();
        int w = 0, h = 0;
        if(size != null) {
            w = size.width;
            h = size.height;
        }
        long duration = getDurationMs();
        CodecInfo vc = getVideoCodecInfo();
        CodecInfo ac = getAudioCodecInfo();
        List<TrackInfo> audio = listAudioTracks();
        List<TrackInfo> subs = listSubtitleTracks();
        // Set before posting, so a READY arriving before the post runs does not queue a second
        // onPrepared.
        preparedNotified = true;
        PlaybackInfo info = new PlaybackInfo(duration, w, h, vc, ac,
                audio, subs);
        mainHandler.post(() -> callback.onPrepared(info));
    }

    /**
     * Posts at once, so the first position goes out on the next main-loop turn and the rest every
     * 500 ms after that.
     */
    private void startPositionPoll() {
        if(positionPollRunning) return;
        positionPollRunning = true;
        positionHandler.post(positionPoll);
    }
    /**
     * Removes the queued tick, so no further position is reported until startPositionPoll runs
     * again.
     */
    private void stopPositionPoll() {
        if(!positionPollRunning) return;
        positionPollRunning = false;
        positionHandler.removeCallbacks(positionPoll);
    }

    // ---- Codage des erreurs ----
    private static String buildErrorString(PlaybackException e) {
        // Detail for the log only: the error code name and message, then up to 5 causes, each with
        // its class name, message and HTTP code when present, e.g.
        // "Media3[ERROR_CODE_IO_BAD_HTTP_STATUS] … | InvalidResponseCodeException: … [HTTP 404]".
        StringBuilder sb = new StringBuilder();
        sb.append("Media3[").append(PlaybackException.getErrorCodeName(e.errorCode)).append("]");
        String msg = e.getMessage();
        if(msg != null && !msg.isEmpty()) sb.append(" ").append(msg);
        Throwable cause = e.getCause();
        int depth = 0;
        while(cause != null && depth < 5) {
            sb.append(" | ").append(cause.getClass().getSimpleName());
            String cm = cause.getMessage();
            if(cm != null && !cm.isEmpty()) sb.append(": ").append(cm);
            try {
                // Reflection reads a public int field responseCode from any cause that has one;
                // for classes without it the lookup throws and is ignored.
                int rc = cause.getClass().getField("responseCode").getInt(cause);
                sb.append(" [HTTP ").append(rc).append("]");
            } catch(Throwable ignored) {}
            cause = cause.getCause();
            depth++;
        }
        return sb.toString();
    }
    private static String describeError(PlaybackException e) {
        // An InvalidResponseCodeException anywhere in the cause chain wins and is mapped from its
        // HTTP status, so a 404 wrapped two levels deep still gives the HTTP text; otherwise the
        // error code picks a text key, and unlisted codes fall back to errHttpOther.
        Throwable cause = e.getCause();
        while(cause != null) {
            if(cause instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException ic = (HttpDataSource.InvalidResponseCodeException) cause;
                String corps = PlaybackErrors.http(ic.responseCode);
                return PlaybackErrors.message(corps, ic.responseCode);
            }
            cause = cause.getCause();
        }
        String corps;
        switch(e.errorCode) {
            case PlaybackException.ERROR_CODE_TIMEOUT:
                corps = PlaybackErrors.texte("errOpenTimeout", "délai dépassé pendant l'ouverture du flux."); break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                corps = PlaybackErrors.texte("errNetRefused", "Connexion au serveur impossible."); break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                corps = PlaybackErrors.texte("errNetTimeout", "Le serveur n'a pas répondu à temps."); break;
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
                corps = PlaybackErrors.texte("errCleartext", "flux en clair (http) refusé par la configuration réseau."); break;
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED: // 2000
                corps = PlaybackErrors.texte("errHttpOther", "échec de lecture du flux."); break;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:        // 2004
                corps = PlaybackErrors.texte("errHttp4xx", "le serveur a rejeté la demande."); break;
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:         // 2005
                corps = PlaybackErrors.texte("errHttp404", "cette chaîne n'existe plus chez le fournisseur."); break;
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:          // 2006
                corps = PlaybackErrors.texte("errHttp403", "accès au flux refusé."); break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                corps = PlaybackErrors.texte("errParsingMalformed", "flux illisible ou corrompu."); break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                corps = PlaybackErrors.texte("errParsingUnsupported", "format de flux non pris en charge."); break;
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:       // 4001
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:      // 4002
                corps = PlaybackErrors.texte("errDecoderInit", "aucun décodeur disponible pour ce flux sur cet appareil."); break;
            case PlaybackException.ERROR_CODE_DECODING_FAILED:           // 4003
                corps = PlaybackErrors.texte("errDecoding", "échec du décodage vidéo ou audio."); break;
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED:
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED:
                corps = PlaybackErrors.texte("errAudioOutput", "sortie audio indisponible."); break;
            default:
                corps = PlaybackErrors.texte("errHttpOther", "le flux n'a pas pu être lu."); break;
        }
        // Null status here, unlike the HTTP branch above, which passes the response code.
        return PlaybackErrors.message(corps, null);
    }

    /** For PlayerLongDispatchTask opcode 0: the callback onPositionDiscontinuity posts. */
    static void dispatchPositionChanged(Media3Player player, long position) {
        // Calls the callback without a null check, so a callback must be set when this runs.
        player.callback.onPositionChanged(position);
    }

    /** For PlayerLongDispatchTask opcode 1: the callback onPlaybackStateChanged posts on READY. */
    static void dispatchDurationChanged(Media3Player player, long duration) {
        player.callback.onDurationChanged(duration);
    }

    /** For PlayerMultiTask opcode 1: the callback onVideoSizeChanged posts. */
    static void dispatchVideoSizeChanged(Media3Player player, VideoSize videoSize) {
        player.callback.onVideoSizeChanged(videoSize.width, videoSize.height);
    }

    /** For PlayerMultiTask opcode 2: the callback onPlayerError posts. */
    static void dispatchPlayerError(Media3Player player, String msg) {
        player.callback.onError(msg);
    }

    /** For Media3ActionTask opcode 0: the callback onTracksChanged posts. */
    static void dispatchTracksChanged(Media3Player player) {
        player.callback.onTracksChanged();
    }

    /** For Media3ActionTask's other opcodes: the callback onPlaybackStateChanged posts on ENDED. */
    static void dispatchPlaybackEnded(Media3Player player) {
        player.callback.onPlaybackEnded();
    }

    /** For Media3BoolAction opcode 0: the callback onIsPlayingChanged posts. */
    static void dispatchIsPlayingChanged(Media3Player player, boolean isPlaying) {
        player.callback.onPlaybackStateChanged(isPlaying);
    }

    /** For Media3BoolAction's other opcodes: the callback onPlaybackStateChanged posts. */
    static void dispatchBuffering(Media3Player player, boolean buffering) {
        player.callback.onBuffering(buffering);
    }

    // ---- implémentation du PlayerListener ----
    private final class PlayerListener implements Player.Listener {

        /**
         * Drives the position poll: it starts when playback starts and stops on pause, buffering
         * or end, since isPlaying is false in those cases.
         */
        public void onIsPlayingChanged(boolean isPlaying) {
            if(isUnusable()) return;
            if(callback != null) mainHandler.post(() -> callback.onPlaybackStateChanged(isPlaying));
            if(isPlaying) startPositionPoll(); else stopPositionPoll();
        }

        public void onPlaybackStateChanged(int state) {
            // onBuffering is posted on every state change, true only for BUFFERING, so READY,
            // ENDED and IDLE all clear it. READY can recur after each rebuffer and re-sends the
            // duration each time, while notifyPrepared sends onPrepared only once per stream.
            if(isUnusable()) return;
            boolean buffering = (state == Player.STATE_BUFFERING);
            if(callback != null) mainHandler.post(() -> callback.onBuffering(buffering));
            if(state==Player.STATE_ENDED && callback != null) mainHandler.post(() -> callback.onPlaybackEnded());
            if(state==Player.STATE_READY) {
                long duration = getDurationMs();
                if(callback != null) mainHandler.post(() -> callback.onDurationChanged(duration));
                notifyPrepared();
            }
        }

        public void onTracksChanged(Tracks tracks) {
            // The Tracks argument is not forwarded; the callback gets a bare notification and can
            // re-query through listAudioTracks or listSubtitleTracks.
            if(callback != null) mainHandler.post(() -> callback.onTracksChanged());
        }

        public void onVideoSizeChanged(VideoSize videoSize) {
            if(callback != null) mainHandler.post(() -> callback.onVideoSizeChanged(videoSize.width, videoSize.height));
        }

        public void onCues(CueGroup cueGroup) {
            // Cues go straight to the view without the main handler; with no view set they are
            // dropped.
            if(subtitleView != null) {
                subtitleView.setCues(cueGroup.cues);
            }
        }

        public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                            Player.PositionInfo newPosition, int reason) {
            // Reports seeks and other jumps at once and records the value in lastPositionMs, so
            // the next poll tick does not send it again.
            if(isUnusable()) return;
            if(callback != null) {
                long pos = getPositionMs();
                lastPositionMs = pos;
                mainHandler.post(() -> callback.onPositionChanged(pos));
            }
        }

        public void onPlayerError(PlaybackException e) {
            // Logs the full chain from buildErrorString and posts the short text from
            // describeError; both happen only while a callback is set.
            if(callback != null) {
                Log.e(TAG, buildErrorString(e), e);
                final String msg = describeError(e);
                mainHandler.post(() -> callback.onError(msg));
            }
        }
    }
}
