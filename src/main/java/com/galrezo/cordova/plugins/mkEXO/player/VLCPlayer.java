/*
 * Plays media URLs through LibVLC behind the IVideoPlayer interface. Every native call runs in
 * submit order on one lazily created single-thread executor, and results reach callers through
 * volatile snapshot fields and callbacks posted to the main looper. A play request bumps
 * playGeneration, clears the snapshot and queues stop-then-play; queued tasks, parse events and
 * error reports compare their captured generation with the current one, so work left over from an
 * earlier URL is dropped. Surface listeners attach and detach LibVLC's video output as the view's
 * surface appears, resizes or goes away. Playback errors trigger one HTTP probe per generation on
 * a separate daemon executor to build a readable message.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.cordova.StreamProxy;
import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;
import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCObject;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Implémentation VLC de {@link IVideoPlayer}.
 *
 * <p>Le {@link MediaType} choisit les options de cache de LibVLC (LIVE ou VOD) ;
 * la logique de lecture est commune aux deux.
 *
 * <p>Les appels natifs (play, pause, stop, seek, sélection de pistes, attach/detach
 * du Vout, release) sont sérialisés sur un thread dédié. L'état exposé aux getters
 * publics est un instantané ({@code snap*}) mis à jour depuis ce thread.
 */
public class VLCPlayer implements IVideoPlayer, MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {
	private static final String TAG = "VLCPlayer";
	/**
	 * Only stop() waits this long for the Vout detach, and only when it is called on the main
	 * thread.
	 */
	private static final long DETACH_WAIT_MS = 500L;
	/**
	 * Timeout passed to Media.parseAsync; the parse listener fires ParsedChanged when parsing
	 * ends.
	 */
	private static final int MEDIA_PARSE_TIMEOUT_MS = 5_000;
	/**
	 * Used as both the connect timeout and the read timeout of the diagnostic probe, so each phase
	 * can take up to 5 s.
	 */
	private static final int ERROR_DIAGNOSTIC_TIMEOUT_MS = 5_000;

	private final Context appContext;
	/** Type de média choisi à la construction : détermine les options de cache passées à {@link #initVLC()}. */
	private final MediaType mediaType;
	/**
	 * Always 0, 1 or 2 after normalizeSubtitleStyle. It is turned into LibVLC options only by
	 * initVLC, which runs once from the constructor.
	 */
	private volatile int subtitleStyleIndex;
	/**
	 * Created in initVLC and set to null by releaseNativePlayer on the VLC thread; volatile
	 * because main-thread methods read it to decide whether to queue work.
	 */
	private volatile LibVLC libVLC;
	private volatile MediaPlayer mediaPlayer;
	/**
	 * The Media this player owns for the current URL; releaseCurrentMedia is the one place that
	 * releases it and clears this field.
	 */
	private volatile Media currentMedia;
	/**
	 * Written on the caller's thread and read on the VLC thread by attachVoutInline; null means
	 * video output has nowhere to attach.
	 */
	private volatile BaseVideoSurfaceView surfaceView;
	private volatile SurfaceView subtitleSurface;
	/**
	 * Not volatile; it is read mostly inside callbacks posted to the main looper, and release()
	 * sets it to null last.
	 */
	private IVideoPlayer.Callback callback;
	/**
	 * Guarded by execLock. It is created on first use by runOnVlcThread and set to null by
	 * release().
	 */
	private ExecutorService vlcExecutor;
	/**
	 * URL of the latest stopAndPlay, kept so an EncounteredError can probe it; release() clears
	 * it.
	 */
	private volatile String currentMediaUrl;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Object execLock = new Object();
	/**
	 * Network probes block for seconds, so they run here instead of on the VLC thread. Daemon
	 * threads do not keep the process alive, and release() calls shutdownNow on this executor.
	 */
	private final ExecutorService errorDiagnosticExecutor =
			Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, "vlc-error-diagnostic");
				thread.setDaemon(true);
				return thread;
			});
	/** Same daemon thread as the diagnostic executor's factory above (for DispatchThreadFactory). */
	public static Thread buildDiagnosticThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "vlc-error-diagnostic");
		thread.setDaemon(true);
		return thread;
	}
	/**
	 * Incremented once per stopAndPlay. Tasks capture the value at submit time and do nothing when
	 * it has moved on.
	 */
	private final AtomicLong playGeneration = new AtomicLong(0);
	/**
	 * Starts at -1 so that the first error of any generation, including generation 0, is reported.
	 * Example: two errors during generation 3; the first getAndSet returns -1 and reports, the
	 * second returns 3 and is dropped.
	 */
	private final AtomicLong reportedErrorGeneration = new AtomicLong(-1);
	/**
	 * Once true it never goes back to false. Nearly every method and posted callback checks it
	 * first, so work that is already queued becomes a no-op after release().
	 */
	private volatile boolean released;
	/**
	 * Native objects handed over by releaseNativePlayer; flushPendingNativeRelease frees them on
	 * the main thread.
	 */
	private volatile MediaPlayer pendingPlayerRelease;
	private volatile LibVLC pendingLibVlcRelease;

	/**
	 * Keeps LibVLC's Vout in step with the video surface: attach, resize and fit when the surface
	 * is created; forced resize and fit when its size changes; detach when it is destroyed.
	 */
	private final BaseVideoSurfaceView.SurfaceListener surfaceLifecycle = new BaseVideoSurfaceView.SurfaceListener() {
		@Override
		public void onSurfaceCreated(Surface surface) {
			if (released) return;
			// Queued attach; it does nothing if views are already attached or the surface is not
			// yet valid.
			reattachVout();
			refreshSurface(true);
			applyFitMode();
		}

		@Override
		public void onSurfaceSizeChanged(int width, int height) {
			if (released) return;
			refreshSurface(true);
			applyFitMode();
		}

		@Override
		public void onSurfaceDestroyed() {
			// Blocks for at most 200 ms so the Vout is normally detached before the surface is
			// torn down. detachVoutAndWait checks released itself.
			detachVoutAndWait(200L);
		}
	};

	// Instantané de l'état VLC, écrit depuis le thread VLC et lu par les getters publics.
	private volatile boolean snapPlaying;
	/**
	 * -1 means unknown; getPositionMs reports -1 until a seek or a poll sets a value of 0 or more.
	 */
	private volatile long snapPositionMs = -1L;
	// Horloge (elapsedRealtime) à laquelle snapPositionMs a été posé. Pendant la
	// lecture, getPositionMs() extrapole à partir de ce point.
	private volatile long snapPositionAt;
	/**
	 * -1 means unknown; only positive lengths are stored.
	 */
	private volatile long snapDurationMs = -1L;
	/**
	 * Replaced as a whole by refreshTracksInline and never changed in place, so readers on any
	 * thread see a complete list.
	 */
	private volatile List<TrackInfo> snapAudioTracks = Collections.emptyList();
	private volatile List<TrackInfo> snapSubtitleTracks = Collections.emptyList();

	// Évite d'empiler plusieurs lectures de position sur le thread VLC.
	private final AtomicBoolean pollInFlight = new AtomicBoolean(false);

	/**
	 * Posts on the main looper; positionPoll is added and removed through this handler only.
	 */
	private final Handler positionHandler = new Handler(Looper.getMainLooper());
	/**
	 * Touched only on the main thread, so it is not volatile. startPositionPoll uses it to avoid
	 * posting a second poll loop.
	 */
	private boolean positionPollRunning;
	/**
	 * Runs every 500 ms on the main thread while polling is on. It reads time and length on the
	 * VLC thread, then posts the position back to the main thread.
	 */
	private final Runnable positionPoll = new Runnable() {
		@Override
		public void run() {
			if (!positionPollRunning || released) return;
			MediaPlayer mp = mediaPlayer;
			// The flag skips this tick when the previous read has not yet run on the VLC thread,
			// so a busy VLC thread never collects a backlog of reads.
			if (mp != null && pollInFlight.compareAndSet(false, true)) {
				runOnVlcThread(() -> {
					try {
						if (!released) refreshTimesInline(mp);
						// Read after refreshTimesInline, so it is either the new time or, if
						// getTime failed or was negative, the last known one.
						long position = snapPositionMs;
						// A negative position is never passed to the callback.
						if (!released && position >= 0L) main.post(() -> positionChangedNow(position));
					} finally {
						// Cleared in finally, so an exception during the read cannot stop later
						// ticks from queuing reads.
						pollInFlight.set(false);
					}
				});
			}
			// Reschedules even when the read was skipped or mp was null; only stopPositionPoll or
			// release ends the loop.
			positionHandler.postDelayed(this, 500L);
		}
	};

	// Read by VLCPlayerSurfaceCallbacks, VLCPlayerPositionPoll and VLCPlayerSubtitleCallbacks.
	static boolean isReleased(VLCPlayer player) {
		// Static accessors that hand private state to code outside the class; each returns the
		// live field, not a copy.
		return player.released;
	}

	static IVideoPlayer.Callback getListener(VLCPlayer player) {
		return player.callback;
	}

	static MediaPlayer getMediaPlayer(VLCPlayer player) {
		return player.mediaPlayer;
	}

	static boolean isPositionPollRunning(VLCPlayer player) {
		return player.positionPollRunning;
	}

	static long getLastPosition(VLCPlayer player) {
		return player.snapPositionMs;
	}

	static AtomicBoolean getPollInFlight(VLCPlayer player) {
		return player.pollInFlight;
	}

	static Handler getPositionHandler(VLCPlayer player) {
		return player.positionHandler;
	}

	static Handler getMainHandler(VLCPlayer player) {
		return player.main;
	}

	static SurfaceView getSubtitleSurface(VLCPlayer player) {
		return player.subtitleSurface;
	}

	public VLCPlayer(Context context) {
		// Defaults: Classique subtitle style and LIVE caching.
		this(context, 0, MediaType.LIVE);
	}
	public VLCPlayer(Context context, int subtitleStyleIndex) {
		this(context, subtitleStyleIndex, MediaType.LIVE);
	}
	/**
	 * @param subtitleStyleIndex 0 = Classique, 1 = Cinéma, 2 = Diffusion.
	 *                           Invalide → Classique.
	 * @param mediaType LIVE = cache court. VOD = cache plus profond.
	 */
	public VLCPlayer(Context context, int subtitleStyleIndex, MediaType mediaType) {
		// LibVLC receives the application context, so the player holds no reference to an
		// Activity.
		this.appContext = context.getApplicationContext();
		this.subtitleStyleIndex = normalizeSubtitleStyle(subtitleStyleIndex);
		this.mediaType = mediaType;
		// Native objects exist from construction onward; if LibVLC or MediaPlayer creation throws,
		// the constructor throws.
		initVLC();
	}

	private void initVLC() {
		// Option order: common flags, then LIVE or VOD caching, then the subtitle look. Options
		// take effect only here, when LibVLC is created.
		ArrayList<String> options = new ArrayList<>();
		addCommonOptions(options);
		if (mediaType == MediaType.VOD) addVodOptions(options);
		else addLiveOptions(options);
		addSubtitleStyleOptions(options, subtitleStyleIndex);
		libVLC = new LibVLC(appContext, options);
		mediaPlayer = new MediaPlayer(libVLC);
		// Routes every MediaPlayer event to onEvent.
		mediaPlayer.setEventListener(this);
	}

	/** Options communes aux deux modes ; {@code --no-spdif} désactive le passthrough audio. */
	private static void addCommonOptions(List<String> options) {
		options.add("--no-stats");
		options.add("--no-spdif");
	}

	/** Réglage Live : caches courts pour limiter la latence. */
	private static void addLiveOptions(List<String> options) {
		// Caching values are in milliseconds; LIVE keeps network caching at 1 s and other caches
		// at 300 ms.
		options.add("--network-caching=1000");
		options.add("--live-caching=300");
		options.add("--file-caching=300");
		options.add("--sout-mux-caching=300");
		options.add("--clock-synchro=0");
		options.add("--clock-jitter=0");
		// These flags are added in LIVE mode only; VOD adds none of them.
		options.add("--http-continuous");
		options.add("--avcodec-fast");
		options.add("--avcodec-skiploopfilter=4");
	}

	/** Sous-titres freetype : taille, fond et contour selon le style choisi. */
	private static void addSubtitleStyleOptions(List<String> options, int index) {
		int fontSizePct;
		int bgOpacity;
		int outlineThickness;
		// Normalised again here, so an index outside 0..2 still gets the Classique values. All
		// three locals are set in every branch.
		switch (normalizeSubtitleStyle(index)) {
			case 2: // Diffusion : contour noir, sans fond
				fontSizePct = 17;
				bgOpacity = 0;
				outlineThickness = 3;
				break;
			case 1: // Cinéma : fond noir ~80 %, sans contour
				fontSizePct = 14;
				bgOpacity = 204;
				outlineThickness = 0;
				break;
			case 0: // Classique : fond noir ~50 %, sans contour
			default:
				fontSizePct = 16;
				bgOpacity = 128;
				outlineThickness = 0;
				break;
		}
		// Font size, background opacity and outline thickness come from the chosen style; colours,
		// text opacity and the disabled shadow are the same for every style.
		options.add("--freetype-rel-fontsize=" + fontSizePct);
		options.add("--freetype-color=16777215");
		options.add("--freetype-opacity=255");
		options.add("--freetype-background-color=0");
		options.add("--freetype-background-opacity=" + bgOpacity);
		options.add("--freetype-outline-color=0");
		options.add("--freetype-outline-opacity=255");
		options.add("--freetype-outline-thickness=" + outlineThickness);
		options.add("--freetype-shadow-opacity=0");
	}

	/** Réglage VOD : caches plus profonds. */
	private static void addVodOptions(List<String> options) {
		// VOD sets no live caching and none of the LIVE flags such as --http-continuous.
		options.add("--network-caching=3000");
		options.add("--file-caching=1500");
		options.add("--sout-mux-caching=1500");
	}

	private static int normalizeSubtitleStyle(int index) {
		// Examples: 2 stays 2, while 3 and -1 both become 0.
		return index < 0 || index > 2 ? 0 : index;
	}

	@Override
	public void setCallback(IVideoPlayer.Callback callback) {
		this.callback = callback;
	}

	public void setSubtitleStyle(int index) {
		// Le style n'est appliqué qu'à la création de LibVLC : la valeur est seulement mémorisée.
		this.subtitleStyleIndex = normalizeSubtitleStyle(index);
	}

	/**
	 * Left empty: with VLC, subtitles are drawn by LibVLC on the surface passed to
	 * setSubtitleSurface.
	 */
	@Override
	public void setSubtitleView(SubtitleView view) {
	}

	/**
	 * Surface dédiée aux sous-titres. Attachée tout de suite si elle est valide,
	 * sinon à la création de sa surface.
	 */
	public void setSubtitleSurface(SurfaceView view) {
		// The previous subtitle view loses the holder callback and is hidden before it is
		// replaced.
		if (subtitleSurface != null) {
			subtitleSurface.getHolder().removeCallback(subtitleHolderCallback);
			try {
				subtitleSurface.setVisibility(View.GONE);
			} catch (Throwable ignored) {
			}
		}
		subtitleSurface = view;
		// A null view only clears and hides the previous one.
		if (view == null) return;
		try {
			view.setVisibility(View.VISIBLE);
		} catch (Throwable ignored) {
		}
		SurfaceHolder holder = view.getHolder();
		Surface underlying = holder.getSurface();
		// A surface that is already valid is attached at once on the VLC thread; otherwise
		// subtitleHolderCallback waits for surfaceCreated.
		if (underlying != null && underlying.isValid()) {
			runOnVlcThread(() -> attachSubtitleSurfaceToVlc(view));
		} else {
			holder.addCallback(subtitleHolderCallback);
		}
	}

	/**
	 * Waits for the subtitle surface to be created. It removes itself on the first surfaceCreated,
	 * so it fires once per setSubtitleSurface.
	 */
	private final SurfaceHolder.Callback subtitleHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (released) return;
			// Reads the field at creation time; attachSubtitleSurfaceToVlc checks again that this
			// view is still the current one.
			SurfaceView view = subtitleSurface;
			holder.removeCallback(this);
			if (view != null) runOnVlcThread(() -> attachSubtitleSurfaceToVlc(view));
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// After release the callback only unregisters itself.
			if (released) {
				holder.removeCallback(this);
				return;
			}
			// Video and subtitles share one IVLCVout, so losing the subtitle surface detaches the
			// whole Vout; a later surfaceCreated or play attaches it again.
			detachVoutAndWait(200L);
		}
	};

	/** For PlayerMultiTask opcode 12: the attach that setSubtitleSurface queues. */
	static void invokeSetSubtitleSurface(VLCPlayer player, SurfaceView view) {
		// Both static helpers run the same attach that setSubtitleSurface and
		// subtitleHolderCallback queue.
		player.attachSubtitleSurfaceToVlc(view);
	}

	/** For VLCPlayerSubtitleCallbacks: the attach that subtitleHolderCallback queues. */
	static void invokeAttachSubtitleSurface(VLCPlayer player, SurfaceView view) {
		player.attachSubtitleSurfaceToVlc(view);
	}

	/** Appelé sur le thread VLC — voir {@link #setSubtitleSurface}. */
	private void attachSubtitleSurfaceToVlc(SurfaceView view) {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		// Skips a stale task: if setSubtitleSurface was called again before this ran, the newer
		// call has queued its own attach.
		if (subtitleSurface != view) return;
		// Détache puis ré-attache le Vout pour que la surface de sous-titres soit prise en compte.
		detachVoutInline(mp);
		// attachVoutInline returns at once while views are attached, which is why the detach must
		// come first.
		attachVoutInline(mp);
	}

	@Override
	public void attachSurface(BaseVideoSurfaceView view) {
		if (surfaceView != null) {
			// Unhooks the previous view so its surface events stop driving this player.
			surfaceView.removeSurfaceListener(surfaceLifecycle);
		}
		surfaceView = view;
		view.addSurfaceListener(surfaceLifecycle);
		// Without a player, or after release, the view is only recorded; play() or the surface
		// listener attaches it later.
		if (mediaPlayer != null && !released) {
			// Attach is queued on the VLC thread. The view's aspect is set now, and the resize and
			// fit are posted to the view so they run after its pending work, when getWidth and
			// getHeight are more likely to be non-zero.
			runOnVlcThread(this::attachVoutNow);
			updateSurfaceLayoutForFitMode();
			view.post(VLCPlayer.this::refreshAndFitAfterAttach);
		}
	}

	/** For VLCPlayerAction opcode 7: the attach that attachSurface queues. */
	static void invokeAttachSurface(VLCPlayer player) {
		// Both static helpers run attachVoutNow, the task that attachSurface and reattachVout
		// queue.
		player.attachVoutNow();
	}

	/** For VLCPlayerAction opcode 2: the attach that reattachVout queues. */
	static void invokeReattachVoutTask(VLCPlayer player) {
		player.attachVoutNow();
	}

	private void attachVoutNow() {
		MediaPlayer mp = mediaPlayer;
		// Guard for tasks queued before release or before the player was created.
		if (released || mp == null) return;
		attachVoutInline(mp);
	}

	/** For VLCPlayerAction opcode 8: the refresh that attachSurface posts to the view. */
	static void invokeAttachSurfaceDeferred(VLCPlayer player) {
		player.refreshAndFitAfterAttach();
	}

	private void refreshAndFitAfterAttach() {
		// Unforced: the window size is sent once, without the 1x1 step.
		refreshSurface();
		applyFitMode();
	}

	/** For VLCPlayerSurfaceCallbacks. */
	static void invokeAttachViews(VLCPlayer player) {
		player.reattachVout();
	}

	private void reattachVout() {
		// Nothing to attach without both a player and a view.
		if (released || mediaPlayer == null || surfaceView == null) return;
		runOnVlcThread(this::attachVoutNow);
	}

	@Override
	public void detachSurface() {
		// The field is cleared before the detach is queued, so any attach task already queued
		// finds no view and does nothing.
		if (surfaceView != null) {
			surfaceView.removeSurfaceListener(surfaceLifecycle);
		}
		surfaceView = null;
		runOnVlcThread(this::detachSurfaceNow);
	}

	/** For VLCPlayerAction opcode 4. */
	static void invokeDetachSurface(VLCPlayer player) {
		player.detachSurfaceNow();
	}

	private void detachSurfaceNow() {
		MediaPlayer mp = mediaPlayer;
		// Unlike most tasks this does not check released; it needs only a live MediaPlayer.
		if (mp == null) return;
		detachVoutInline(mp);
	}

	/** For VLCPlayerSurfaceCallbacks: the wait surfaceLifecycle does when the surface goes away. */
	static void invokeDetachVoutAndWait(VLCPlayer player) {
		player.detachVoutAndWait(200L);
	}

	/** For VLCPlayerLatchAction opcode 0: the detach that detachVoutAndWait queues. */
	static void invokeDetachVoutWithLatch(VLCPlayer player, CountDownLatch latch) {
		try {
			MediaPlayer mp = player.mediaPlayer;
			// The latch is counted down in finally, so a waiter never sits out its full timeout
			// because the detach threw.
			if (mp != null) player.detachVoutInline(mp);
		} finally {
			latch.countDown();
		}
	}

	/** Détache le Vout sur le thread VLC et attend au plus {@code timeoutMs}. */
	private void detachVoutAndWait(long timeoutMs) {
		// Nothing to detach once released or with no player.
		if (released || mediaPlayer == null) return;
		CountDownLatch latch = new CountDownLatch(1);
		try {
			// If the VLC thread is busy the wait ends after timeoutMs while the detach stays
			// queued. If runOnVlcThread drops the task, the latch is never counted down and the
			// wait always runs to the timeout.
			runOnVlcThread(() -> {
				try {
					MediaPlayer mp = mediaPlayer;
					if (mp != null) detachVoutInline(mp);
				} finally {
					latch.countDown();
				}
			});
			latch.await(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		} catch (Throwable t) {
			Log.w(TAG, "detachVoutAndWait failed", t);
		}
	}

	public void refreshSurface() {
		// Public refresh without the forced 1x1 step.
		refreshSurface(false);
	}

	/** For VLCPlayerSurfaceCallbacks. */
	static void invokeRefreshSurfaceForced(VLCPlayer player) {
		// Static helper for the forced variant used by surface callbacks.
		player.refreshSurface(true);
	}

	private void refreshSurface(boolean force) {
		if (released || mediaPlayer == null || surfaceView == null) return;
		// Sizes are read on the calling thread, which owns the view, and captured for the VLC
		// task.
		BaseVideoSurfaceView view = surfaceView;
		int width = view.getWidth();
		int height = view.getHeight();
		// A view that has not been laid out reports 0; nothing is sent until it has a real size.
		if (width <= 0 || height <= 0) return;
		SurfaceHolder holder = view.getHolder();
		if (holder.getSurface() != null && holder.getSurface().isValid()) {
			Rect frame = holder.getSurfaceFrame();
			// The holder's buffer is set to the view's size only on a mismatch, so no resize is
			// requested when one is already in place.
			if (frame.width() != width || frame.height() != height) {
				holder.setFixedSize(width, height);
			}
		}
		// The captured size reaches LibVLC on the VLC thread.
		runOnVlcThread(() -> setWindowSizeNow(force, width, height));
	}

	private void setWindowSizeNow(boolean force, int width, int height) {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			IVLCVout vlcVout = mp.getVLCVout();
			// With no views attached there is no window to size, so the call is skipped.
			if (!vlcVout.areViewsAttached()) return;
			// force : passe d'abord par 1x1 pour que la taille finale soit toujours un changement.
			if (force) vlcVout.setWindowSize(1, 1);
			vlcVout.setWindowSize(width, height);
		} catch (Throwable t) {
			Log.w(TAG, "refreshSurface (vlc) failed", t);
		}
	}

	private void updateSurfaceLayoutForFitMode() {
		BaseVideoSurfaceView view = surfaceView;
		if (view == null) return;
		// Source ratio from visible size and SAR, or 0 when no dimensions are known yet.
		float sourceRatio = getSourceAspectRatio();
		// Facteurs de recadrage entre dimensions codées et dimensions visibles (1 par défaut).
		float cropX = (videoVisibleWidth > 0 && videoWidth > 0)
				? (float) videoWidth / (float) videoVisibleWidth : 1f;
		float cropY = (videoVisibleHeight > 0 && videoHeight > 0)
				? (float) videoHeight / (float) videoVisibleHeight : 1f;
		// 16:9 and 4:3 force a fixed ratio. Only CROP_TO_FILL passes true for the last argument.
		// STRETCH_TO_FILL reaches default, so the view's ratio is cleared and applyFitModeNow
		// stretches the video inside LibVLC instead.
		switch (fitMode) {
			case ASPECT_16_9:
				view.setVideoAspect(16f / 9f, cropX, cropY, false);
				break;
			case ASPECT_4_3:
				view.setVideoAspect(4f / 3f, cropX, cropY, false);
				break;
			case CROP_TO_FILL:
				// A ratio of 0 means the video size is unknown; the view drops any requested ratio
				// until onNewVideoLayout supplies one.
				if (sourceRatio > 0f) {
					view.setVideoAspect(
							sourceRatio, cropX, cropY, true);
				} else {
					view.clearDesiredAspectRatio();
				}
				break;
			case FIT_TO_SCREEN:
			case DEFAULT:
				if (sourceRatio > 0f) {
					view.setVideoAspect(
							sourceRatio, cropX, cropY, false);
				} else {
					view.clearDesiredAspectRatio();
				}
				break;
			default:
				view.clearDesiredAspectRatio();
				break;
		}
	}

	/** For PlayerMultiTask opcode 9: the task that addExternalSubtitle queues. */
	static void invokeAddExternalSubtitle(VLCPlayer player, Uri subtitleUri) {
		// Same body as the task addExternalSubtitle queues, run directly.
		try {
			if (player.mediaPlayer == null || player.released) return;
			Uri playable = Uri.parse(StreamProxy.proxifier(subtitleUri.toString()));
			player.mediaPlayer.addSlave(IMedia.Slave.Type.Subtitle, playable, true);
		} catch (Throwable t) {
			Log.w(TAG, "vlc addExternalSubtitle failed", t);
		}
	}

	@Override
	public void addExternalSubtitle(Uri subtitleUri, String mimeType, String language, String playerUrl) {
		// Checked before queuing and again inside the task, since release() may happen in between.
		if (released) return;
		runOnVlcThread(() -> {
			try {
				if (mediaPlayer == null || released) return;
				// Subtitle URLs go through StreamProxy.proxifier, the same path media URLs take in
				// setMediaAndPlay.
				Uri playable = Uri.parse(StreamProxy.proxifier(subtitleUri.toString()));
				// true asks VLC to select the subtitle once loaded.
				mediaPlayer.addSlave(IMedia.Slave.Type.Subtitle, playable, true);
			} catch (Throwable t) {
				Log.w(TAG, "vlc addExternalSubtitle failed", t);
			}
		});
	}

	@Override
	public void playUrl(String url) {
		// Same as stopAndPlay: stop the current media, then play the new URL.
		stopAndPlay(url);
	}

	@Override
	public void play() {
		if (released || mediaPlayer == null) return;
		// Resumes the current media; to start a new URL use playUrl or stopAndPlay.
		runOnVlcThread(this::playNow);
	}

	/** For VLCPlayerAction opcode 5. */
	static void invokePlay(VLCPlayer player) {
		player.playNow();
	}

	private void playNow() {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		// Attaches first in case the surface arrived while the Vout was detached; the call does
		// nothing if views are already attached.
		attachVoutInline(mp);
		try {
			mp.play();
		} catch (Throwable t) {
			Log.w(TAG, "vlc play after release/bad-state", t);
		}
	}

	@Override
	public void pause() {
		if (released || mediaPlayer == null) return;
		// Read while snapPlaying is still true, so the extrapolated position is kept. Example:
		// snapshot 10000 ms taken 400 ms ago stores 10400 ms, and getPositionMs then returns 10400
		// without moving.
		long p = getPositionMs();
		if (p >= 0) {
			snapPositionMs = p;
			snapPositionAt = SystemClock.elapsedRealtime();
		}
		// Set at once so isPlaying and getPositionMs respond before VLC's Paused event arrives.
		snapPlaying = false;
		runOnVlcThread(this::pauseNow);
	}

	/** For VLCPlayerAction opcode 12. */
	static void invokePause(VLCPlayer player) {
		player.pauseNow();
	}

	private void pauseNow() {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			mp.pause();
		} catch (Throwable t) {
			Log.w(TAG, "vlc pause after release/bad-state", t);
		}
	}

	@Override
	public void stop() {
		if (released || mediaPlayer == null) return;
		// Polling stops at once, before VLC confirms the stop.
		stopPositionPoll();
		snapPlaying = false;
		CountDownLatch latch = new CountDownLatch(1);
		runOnVlcThread(() -> stopNow(latch));
		// Only a main-thread caller waits, for at most 500 ms; other threads return at once.
		awaitOnMain(latch, DETACH_WAIT_MS);
	}

	/** For VLCPlayerLatchAction's other opcodes. */
	static void invokeStop(VLCPlayer player, CountDownLatch latch) {
		player.stopNow(latch);
	}

	/**
	 * The latch is counted down right after the detach and before mp.stop, so a waiting caller is
	 * held only for the detach, never for a slow native stop.
	 */
	private void stopNow(CountDownLatch latch) {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) {
			// Counted down on this path too, so the waiter is not held for the full timeout.
			latch.countDown();
			return;
		}
		try {
			detachVoutInline(mp);
		} finally {
			latch.countDown();
		}
		try {
			mp.stop();
		} catch (Throwable t) {
			Log.w(TAG, "vlc stop after release/bad-state", t);
		}
	}

	/** N'attend le latch que si l'appelant est le thread principal. */
	private static void awaitOnMain(CountDownLatch latch, long timeoutMs) {
		// Non-main callers do not wait, so a caller on the VLC thread cannot block on its own
		// queued task.
		if (Looper.myLooper() != Looper.getMainLooper()) return;
		try {
			latch.await(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * For PlayerMultiTask opcode 11: the task release queues, which counts the latch down once the
	 * action has run.
	 */
	static void runWithLatch(Runnable action, CountDownLatch latch) {
		try {
			// The action runs on the calling thread, and the latch is counted down in finally even
			// if it throws.
			action.run();
		} finally {
			latch.countDown();
		}
	}

	@Override
	public void release() {
		if (released) return;
		// Set first: from here runOnVlcThread refuses tasks and posted callbacks return early.
		released = true;
		currentMediaUrl = null;
		// Interrupts a probe that is running; a later EncounteredError then meets a rejected
		// executor and takes the generic path.
		errorDiagnosticExecutor.shutdownNow();
		stopPositionPoll();
		// A pending prepared fallback must not run after release.
		main.removeCallbacks(preparedFallback);
		if (subtitleSurface != null) {
			try {
				subtitleSurface.getHolder().removeCallback(subtitleHolderCallback);
			} catch (Throwable ignored) {
			}
			try {
				subtitleSurface.setVisibility(View.GONE);
			} catch (Throwable ignored) {
			}
			subtitleSurface = null;
		}
		ExecutorService exec;
		// Read under the lock; because released is already true, runOnVlcThread cannot create a
		// new executor after this point.
		synchronized (execLock) {
			exec = vlcExecutor;
		}
		Runnable releaseOnVlcThread = this::releaseNativeNow;
		boolean releasedInTime = true;
		// With a live VLC thread the release is queued behind earlier tasks; with no executor it
		// runs on the current thread.
		if (exec != null && !exec.isShutdown() && !exec.isTerminated()) {
			// Libère sur le thread VLC et attend au plus 3 s.
			CountDownLatch done = new CountDownLatch(1);
			try {
				// Submitted straight to the executor: runOnVlcThread now refuses every task
				// because released is set.
				exec.execute(() -> {
					try {
						releaseOnVlcThread.run();
					} finally {
						done.countDown();
					}
				});
				// After the 3 s timeout the code carries on; the queued release still runs later
				// on the VLC thread, followed by its own flush.
				if (!done.await(3, TimeUnit.SECONDS)) {
					Log.w(TAG, "VLC release timeout — the VLC thread finishes the release");
					// The flush is queued after the slow release, so it runs once the native
					// objects have been moved to the pending fields.
					exec.execute(this::flushPendingNativeRelease);
					releasedInTime = false;
				}
			} catch (Throwable t) {
				// Exécuteur refusé ou attente interrompue : libération sur le thread courant.
				releaseOnVlcThread.run();
			}
		} else {
			releaseOnVlcThread.run();
		}
		// On the in-time path the pending fields are already filled, so they are freed now.
		if (releasedInTime) flushPendingNativeRelease();
		synchronized (execLock) {
			if (vlcExecutor != null) {
				try {
					// shutdownNow interrupts the VLC thread and drops queued tasks; after a timeout,
					// shutdown lets the queued release and flush run first.
					if (releasedInTime) vlcExecutor.shutdownNow();
					else vlcExecutor.shutdown();
				} catch (Throwable ignored) {
				}
				// Cleared so the executor is never reused.
				vlcExecutor = null;
			}
		}
		if (surfaceView != null) {
			try {
				// Unhooks the surface listener so later surface events do not reach this player.
				surfaceView.removeSurfaceListener(surfaceLifecycle);
			} catch (Throwable ignored) {
			}
			surfaceView = null;
		}
		// Cleared last; callbacks that are already posted check released before using it.
		callback = null;
	}

	/** For VLCPlayerAction opcode 20. */
	static void invokeReleaseNativePlayer(VLCPlayer player) {
		player.releaseNativeNow();
	}

	private void releaseNativeNow() {
		// Swallows any throwable so release() always gets through its remaining steps.
		try {
			releaseNativePlayer();
		} catch (Throwable ignored) {
		}
	}

	/** Libère le MediaPlayer et LibVLC mis de côté, sur le thread principal. */
	private void flushPendingNativeRelease() {
		// Each field is read and cleared before use, so a second call finds nothing and each
		// native object is released once.
		MediaPlayer player = pendingPlayerRelease;
		LibVLC vlc = pendingLibVlcRelease;
		pendingPlayerRelease = null;
		pendingLibVlcRelease = null;
		if (player == null && vlc == null) return;
		Runnable releaseNativeAfterMainCallbacks = () -> releaseNativeObjects(player, vlc);
		// Off the main thread, the release is posted behind main-thread messages that are already
		// queued.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			releaseNativeAfterMainCallbacks.run();
		} else {
			main.post(releaseNativeAfterMainCallbacks);
		}
	}

	private void releaseNativePlayer() {
		// The listener is removed first so no events arrive while the player is being taken apart;
		// detach, stop and media release follow in that order.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setEventListener(null);
			} catch (Throwable ignored) {
			}
			try {
				IVLCVout vlcVout = mediaPlayer.getVLCVout();
				if (vlcVout.areViewsAttached()) vlcVout.detachViews();
			} catch (Throwable ignored) {
			}
			try {
				mediaPlayer.stop();
			} catch (Throwable ignored) {
			}
			releaseCurrentMedia();
			try {
				// getMedia's result is released here, as refreshCodecInfoFromSelectedTracks also
				// does for its own getMedia result.
				IVLCObject currentMediaObj = mediaPlayer.getMedia();
				if (currentMediaObj != null) currentMediaObj.release();
			} catch (Throwable ignored) {
			}
			// Les objets natifs sont libérés plus tard par flushPendingNativeRelease().
			pendingPlayerRelease = mediaPlayer;
			pendingLibVlcRelease = libVLC;
			// The fields are cleared so queued tasks see no player; the objects themselves stay
			// alive in the pending fields.
			mediaPlayer = null;
			libVLC = null;
		} else if (libVLC != null) {
			// Only LibVLC is left to free when the player is already gone.
			pendingLibVlcRelease = libVLC;
			libVLC = null;
		}
	}

	/** For PlayerMultiTask opcode 10. */
	static void invokeNativeRelease(MediaPlayer player, LibVLC vlc) {
		releaseNativeObjects(player, vlc);
	}

	private static void releaseNativeObjects(MediaPlayer player, LibVLC vlc) {
		// The player is released before the LibVLC it was created from; each release swallows its
		// own failure.
		if (player != null) {
			try {
				player.release();
			} catch (Throwable ignored) {
			}
		}
		if (vlc != null) {
			try {
				vlc.release();
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	public void stopAndPlay(String url) {
		// Arrêt de la lecture courante et lancement de la nouvelle URL en une seule
		// tâche sur le thread VLC. playGeneration invalide les tâches et callbacks
		// des lectures précédentes.
		if (released) return;
		// Incremented before anything else, so a task queued by an earlier zap sees the new value
		// when it runs.
		long generation = playGeneration.incrementAndGet();
		currentMediaUrl = url;
		// Reset so this URL gets exactly one onPrepared, from either the first video layout or the
		// fallback.
		preparedNotified = false;
		playingEventFired = false;
		stopPositionPoll();
		main.removeCallbacks(preparedFallback);
		resetSnapshot();
		// Video and codec details are cleared on the caller's thread, so getters show nothing from
		// the old stream until the new one reports.
		videoWidth = 0;
		videoHeight = 0;
		videoVisibleWidth = 0;
		videoVisibleHeight = 0;
		videoSarNum = 1;
		videoSarDen = 1;
		lastVideoCodec = null;
		lastAudioCodec = null;
		lastAudioChannels = 0;
		lastAudioRate = 0;
		// Stop and start run as one task, so no other queued task can slip in between them.
		runOnVlcThread(() -> stopAndPlayNow(generation, url));
	}

	/** For VLCPlayerLongStringAction's other opcodes. */
	static void invokeStopAndPlay(long generation, VLCPlayer player, String url) {
		player.stopAndPlayNow(generation, url);
	}

	private void stopAndPlayNow(long generation, String url) {
		MediaPlayer mp = mediaPlayer;
		// Example: stopAndPlay(A) gets generation 5, and stopAndPlay(B) gets 6 before A's task
		// runs; A's task sees 6 and returns, so only B is started.
		if (released || mp == null || generation != playGeneration.get()) return;
		detachVoutInline(mp);
		try {
			mp.stop();
		} catch (Throwable t) {
			Log.w(TAG, "VLC stop before zap failed", t);
		}
		releaseCurrentMedia();
		// Checked again because mp.stop can take time, during which a newer zap or release may
		// arrive.
		if (released || mediaPlayer == null || generation != playGeneration.get()) return;
		setMediaAndPlay(url, generation);
	}

	private void setMediaAndPlay(String url, long generation) {
		// libVLC is checked too, since a Media cannot be built without it.
		if (released || mediaPlayer == null || libVLC == null || generation != playGeneration.get()) return;
		Media media = null;
		try {
			String playable = StreamProxy.proxifier(url);
			media = new Media(libVLC, Uri.parse(playable));
			// Hardware decoding is enabled but not forced.
			media.setHWDecoderEnabled(true, false);
			media.addOption(":no-spdif");
			mediaPlayer.setMedia(media);
			// Adopted from here: currentMedia owns it, and releaseCurrentMedia frees it.
			currentMedia = media;
			// Registered before play, so codec details arrive once parsing ends.
			attachMediaParseListener(media, generation);
			// A newer zap arrived during setMedia: stop, drop this media and start nothing.
			if (generation != playGeneration.get()) {
				try {
					mediaPlayer.stop();
				} catch (Throwable ignored) {
				}
				releaseCurrentMedia();
				media = null;
				return;
			}
			// Attach before play so the first frames have a surface.
			attachVoutInline(mediaPlayer);
			mediaPlayer.play();
		} catch (Throwable t) {
			// Released here only if it had been adopted; media is set to null so finally does not
			// free it a second time.
			if (currentMedia == media) {
				releaseCurrentMedia();
				media = null;
			}
			Log.e(TAG, "VLC setMediaAndPlay failed: " + url, t);
			if (callback != null) {
				// Posted, so the error callback runs on the main thread; the callback is read
				// and checked again there, since release() may clear it first.
				main.post(() -> reportMediaError(t));
			}
		} finally {
			// The local media is released only when it was never adopted; an adopted media stays
			// with currentMedia, and releaseCurrentMedia releases it once.
			if (media != null && currentMedia != media) {
				try {
					media.release();
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/** For PlayerMultiTask's other opcodes. */
	static void invokeMediaError(VLCPlayer player, Throwable t) {
		player.reportMediaError(t);
	}

	private void reportMediaError(Throwable t) {
		Callback cb = callback;
		// The callback receives the throwable's message prefixed with "VLC: ".
		if (cb != null) cb.onError("VLC: " + t.getMessage());
	}

	/** Relit les codecs une fois le média analysé, tant qu'il est toujours le média courant. */
	private void attachMediaParseListener(Media media, long generation) {
		try {
			// The listener captures this generation and media, so events from a media that has
			// since been replaced are filtered out.
			media.setEventListener(event -> onMediaParseEvent(generation, media, event));
			media.parseAsync(3, MEDIA_PARSE_TIMEOUT_MS);
		} catch (Throwable t) {
			Log.w(TAG, "VLC media parse setup failed", t);
		}
	}

	/** For PlayerEventAdapter, the parse listener of attachMediaParseListener. */
	static void invokeParseEvent(VLCPlayer player, long generation, Media media, IMedia.Event event) {
		player.onMediaParseEvent(generation, media, event);
	}

	private void onMediaParseEvent(long generation, Media media, IMedia.Event event) {
		// Acts only on ParsedChanged for the current generation and media; every other parse event
		// is ignored.
		if (event != null && event.type == IMedia.Event.ParsedChanged && !released
				&& generation == playGeneration.get() && currentMedia == media) {
			// Codec reads go to the VLC thread, where zaps and release also touch the media.
			runOnVlcThread(() -> codecInfoFromParseNow(generation, media));
		}
	}

	private void codecInfoFromParseNow(long generation, Media media) {
		// Checked again, since a zap may have happened between the event and this task.
		if (released || generation != playGeneration.get() || currentMedia != media) return;
		String previousAudio = lastAudioCodec;
		String previousVideo = lastVideoCodec;
		refreshCodecInfoFromSelectedTracks();
		// The codec-change callback fires only when the audio or video codec name really changed.
		if (!sameString(previousAudio, lastAudioCodec) || !sameString(previousVideo, lastVideoCodec)) {
			notifyCodecInfoChangedOnMain();
		}
	}

	/** Libère le Media courant après avoir retiré son listener. */
	private void releaseCurrentMedia() {
		Media old = currentMedia;
		// The field is cleared before the release, so code that reads it afterwards never gets a
		// freed Media.
		currentMedia = null;
		if (old != null) {
			try {
				old.setEventListener(null);
			} catch (Throwable ignored) {
			}
			try {
				old.release();
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	public void seekTo(long positionMs) {
		// Before release the snapshot is updated at once, even if VLC later ignores the seek.
		if (released || mediaPlayer == null) return;
		// Mise à jour immédiate de l'instantané pour que getPositionMs() suive la demande.
		snapPositionMs = positionMs;
		snapPositionAt = SystemClock.elapsedRealtime();
		runOnVlcThread(() -> seekToNow(positionMs));
	}

	/** For VLCPlayerLongAction opcode 1. */
	static void invokeSeekTo(VLCPlayer player, long positionMs) {
		player.seekToNow(positionMs);
	}

	private void seekToNow(long positionMs) {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		// Defaults to seekable when isSeekable throws, so the seek is still attempted.
		boolean seekable = true;
		try {
			seekable = mp.isSeekable();
		} catch (Throwable ignored) {
		}
		// An unseekable media (often a live stream, or one still opening) drops the request;
		// nothing retries it.
		if (!seekable) {
			Log.w(TAG, "VLC seekTo(" + positionMs + ") ignored: media not seekable yet");
			return;
		}
		long lengthMs = -1L;
		try {
			lengthMs = mp.getLength();
		} catch (Throwable ignored) {
		}
		if (lengthMs > 0L) {
			// With a known length, seeking goes through a fraction. Example: 30000 ms in a 120000
			// ms media gives 0.25; 150000 ms is clamped to 1.
			float pos = Math.max(0f, Math.min(1f, (float) positionMs / (float) lengthMs));
			try {
				mp.setPosition(pos);
			} catch (Throwable t) {
				Log.e(TAG, "VLC setPosition(" + pos + ") threw", t);
			}
		} else {
			// Durée inconnue : repli sur setTime.
			try {
				mp.setTime(positionMs);
			} catch (Throwable t) {
				Log.e(TAG, "VLC setTime(" + positionMs + ") fallback threw", t);
			}
		}
	}

	@Override
	public List<TrackInfo> listAudioTracks() {
		// Returns the snapshot list filled on the VLC thread, and an empty immutable list after
		// release.
		return released ? Collections.<TrackInfo>emptyList() : snapAudioTracks;
	}

	@Override
	public int getAudioTrackCount() {
		return released ? 0 : snapAudioTracks.size();
	}

	@Override
	public void selectAudioTrack(String trackId) {
		if (released || mediaPlayer == null) return;
		// Example: " 3 " parses to 3; null or "abc" throws, which gives Integer.MIN_VALUE and ends
		// the call here.
		int parsed = parseTrackId(trackId);
		if (parsed == Integer.MIN_VALUE) {
			Log.w(TAG, "Invalid VLC audio track id: " + trackId);
			return;
		}
		runOnVlcThread(() -> selectAudioTrackNow(parsed, trackId));
	}

	/** For VLCPlayerIntStringAction opcode 0. */
	static void invokeSelectAudioTrack(VLCPlayer player, int parsed, String trackId) {
		player.selectAudioTrackNow(parsed, trackId);
	}

	private void selectAudioTrackNow(int parsed, String trackId) {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			// A failed selection is only logged; the snapshot and listeners are still refreshed.
			if (!mp.setAudioTrack(parsed)) {
				Log.w(TAG, "Unable to select audio track: " + trackId);
			}
			// Codec details change with the audio track, so they are read again before listeners
			// hear of the switch.
			refreshCodecInfoFromSelectedTracks();
			notifyTracksChangedOnMain();
		} catch (Throwable t) {
			Log.w(TAG, "vlc selectAudioTrack failed", t);
		}
	}

	@Override
	public void selectSubtitleTrack(String trackId) {
		if (released || mediaPlayer == null) return;
		int parsed = parseTrackId(trackId);
		if (parsed == Integer.MIN_VALUE) {
			Log.w(TAG, "Invalid VLC subtitle track id: " + trackId);
			return;
		}
		runOnVlcThread(() -> selectSubtitleTrackNow(parsed, trackId));
	}

	/** For VLCPlayerIntStringAction's other opcodes. */
	static void invokeSelectSubtitleTrack(VLCPlayer player, int parsed, String trackId) {
		player.selectSubtitleTrackNow(parsed, trackId);
	}

	private void selectSubtitleTrackNow(int parsed, String trackId) {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			// Subtitle changes do not touch codec details, so only the track lists are refreshed.
			if (!mp.setSpuTrack(parsed)) {
				Log.w(TAG, "Unable to select subtitle track: " + trackId);
			}
			notifyTracksChangedOnMain();
		} catch (Throwable t) {
			Log.w(TAG, "vlc selectSubtitleTrack failed", t);
		}
	}

	@Override
	public void autoSelectAudio() {
		if (released || mediaPlayer == null) return;
		runOnVlcThread(this::autoSelectAudioNow);
	}

	/** For VLCPlayerAction opcode 11. */
	static void invokeAutoSelectAudio(VLCPlayer player) {
		player.autoSelectAudioNow();
	}

	private void autoSelectAudioNow() {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			// Picks the first entry with id 0 or more, which skips the Disable entry.
			MediaPlayer.TrackDescription[] tracks = safeGetAudioTracks(mp);
			if (tracks == null) return;
			for (MediaPlayer.TrackDescription track : tracks) {
				if (isPlayableTrack(track)) {
					mp.setAudioTrack(track.id);
					refreshCodecInfoFromSelectedTracks();
					notifyTracksChangedOnMain();
					return;
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "vlc autoSelectAudio failed", t);
		}
	}

	@Override
	public void autoSelectSubtitles() {
		if (released || mediaPlayer == null) return;
		runOnVlcThread(this::autoSelectSubtitlesNow);
	}

	/** For VLCPlayerAction opcode 21. */
	static void invokeAutoSelectSubtitles(VLCPlayer player) {
		player.autoSelectSubtitlesNow();
	}

	private void autoSelectSubtitlesNow() {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			// Same rule as audio: the first playable entry wins, and nothing happens when there is
			// none.
			MediaPlayer.TrackDescription[] tracks = safeGetSubtitleTracks(mp);
			if (tracks == null) return;
			for (MediaPlayer.TrackDescription track : tracks) {
				if (isPlayableTrack(track)) {
					mp.setSpuTrack(track.id);
					notifyTracksChangedOnMain();
					return;
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "vlc autoSelectSubtitles failed", t);
		}
	}

	@Override
	public void disableAudio() {
		if (released || mediaPlayer == null) return;
		runOnVlcThread(this::disableAudioNow);
	}

	/** For VLCPlayerAction opcode 10. */
	static void invokeDisableAudio(VLCPlayer player) {
		player.disableAudioNow();
	}

	private void disableAudioNow() {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			// Track id -1 turns audio output off.
			mp.setAudioTrack(-1);
			notifyTracksChangedOnMain();
		} catch (Throwable t) {
			Log.w(TAG, "vlc disableAudio failed", t);
		}
	}

	@Override
	public void disableSubtitles() {
		if (released || mediaPlayer == null) return;
		runOnVlcThread(this::disableSubtitlesNow);
	}

	/** For VLCPlayerAction opcode 9. */
	static void invokeDisableSubtitles(VLCPlayer player) {
		player.disableSubtitlesNow();
	}

	private void disableSubtitlesNow() {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			// Track id -1 hides subtitles.
			mp.setSpuTrack(-1);
			notifyTracksChangedOnMain();
		} catch (Throwable t) {
			Log.w(TAG, "vlc disableSubtitles failed", t);
		}
	}

	@Override
	public List<TrackInfo> listSubtitleTracks() {
		return released ? Collections.<TrackInfo>emptyList() : snapSubtitleTracks;
	}

	@Override
	public int getSubtitleTrackCount() {
		return released ? 0 : snapSubtitleTracks.size();
	}

	@Override
	public CodecInfo getVideoCodecInfo() {
		// Sizes of 0 or less count as unknown; with no codec and no size, an all-null CodecInfo
		// comes back.
		Integer w = videoWidth > 0 ? videoWidth : null;
		Integer h = videoHeight > 0 ? videoHeight : null;
		String codec = lastVideoCodec;
		if (codec == null && w == null && h == null) return emptyCodec();
		return new CodecInfo(codec, null, w, h, null, null, null);
	}

	private static CodecInfo emptyCodec() {
		return new CodecInfo(null, null, null, null, null, null, null);
	}

	/**
	 * Written on the VLC thread and reset by stopAndPlay on the caller's thread; not volatile.
	 */
	private String lastVideoCodec = null;
	private String lastAudioCodec = null;
	private int lastAudioChannels = 0;
	private int lastAudioRate = 0;

	@Override
	public CodecInfo getAudioCodecInfo() {
		// Unknown values become null; with nothing known, an all-null CodecInfo comes back.
		Integer channels = lastAudioChannels > 0 ? lastAudioChannels : null;
		Integer sampleRate = lastAudioRate > 0 ? lastAudioRate : null;
		String codec = lastAudioCodec;
		if (codec == null && channels == null && sampleRate == null) return emptyCodec();
		return new CodecInfo(codec, null, null, null, null, channels, sampleRate);
	}

	/**
	 * Lit les pistes du Media courant (par réflexion sur {@code Media.getTracks()})
	 * pour en déduire codecs, canaux, fréquence et dimensions vidéo.
	 */
	private void refreshCodecInfoFromSelectedTracks() {
		// Fills lastAudioCodec, lastVideoCodec, channel count, sample rate and video size from the
		// tracks of the playing Media.
		if (released || mediaPlayer == null) return;
		IVLCObject mediaObj = null;
		try {
			mediaObj = mediaPlayer.getMedia();
			if (!(mediaObj instanceof Media)) return;
			Media media = (Media) mediaObj;
			// getTracks is not public, so reflection reaches it on every call; any failure is
			// caught below and logged.
			Method getTracks = Media.class.getDeclaredMethod("getTracks");
			getTracks.setAccessible(true);
			Object tracks = getTracks.invoke(media);
			// A null or non-array result leaves every value as it was.
			if (tracks == null || !tracks.getClass().isArray()) return;
			int count = Array.getLength(tracks);
			// Every track is read, not only the selected one; for each kind, the last track with a
			// readable FourCC or a positive value sets the field.
			for (int i = 0; i < count; i++) {
				Object track = Array.get(tracks, i);
				if (track instanceof IMedia.AudioTrack) {
					IMedia.AudioTrack audio = (IMedia.AudioTrack) track;
					String codec = fourCCToCodecName(audio.fourcc, false);
					if (codec != null) lastAudioCodec = codec;
					if (audio.channels > 0) lastAudioChannels = audio.channels;
					if (audio.rate > 0) lastAudioRate = audio.rate;
				} else if (track instanceof IMedia.VideoTrack) {
					IMedia.VideoTrack video = (IMedia.VideoTrack) track;
					String codec = fourCCToCodecName(video.fourcc, true);
					if (codec != null) lastVideoCodec = codec;
					if (video.width > 0) videoWidth = video.width;
					if (video.height > 0) videoHeight = video.height;
				}
			}
			// Used only when no audio track gave a FourCC: the codec is guessed from the active
			// track's name, or from the first playable track.
			if (lastAudioCodec == null) {
				// Repli : codec déduit du nom de la piste audio active.
				MediaPlayer.TrackDescription active = findTrackDescriptionById(
						safeGetAudioTracks(mediaPlayer), safeGetAudioTrack(mediaPlayer));
				if (active != null) {
					String codec = codecFromString(active.name, false);
					if (codec != null) lastAudioCodec = codec;
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "Unable to read VLC codec", t);
		} finally {
			// getMedia's result is released in finally, even after an early return or an
			// exception.
			if (mediaObj != null) {
				try {
					mediaObj.release();
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * Not volatile; applyFitMode copies it before queuing a VLC task.
	 */
	private VideoFitMode fitMode = VideoFitMode.DEFAULT;

	@Override
	public VideoFitMode getVideoFitMode() {
		return fitMode;
	}

	@Override
	public void setVideoFitMode(VideoFitMode mode) {
		this.fitMode = mode;
		// The view's aspect is updated and LibVLC's scale and ratio are queued at once.
		updateSurfaceLayoutForFitMode();
		applyFitMode();
		BaseVideoSurfaceView view = surfaceView;
		if (view != null) {
			// 32 ms later, after layout has had a chance to settle, fit, resize and redraw run
			// once more.
			view.postDelayed(() -> fitModeSettledNow(view), 32);
		}
	}

	/** For VLCPlayerViewAction's other opcodes. */
	static void invokeVideoFitModeChanged(VLCPlayer player, BaseVideoSurfaceView view) {
		player.fitModeSettledNow(view);
	}

	private void fitModeSettledNow(BaseVideoSurfaceView view) {
		// Skips the task if the view was replaced or detached during the delay.
		if (released || surfaceView != view) return;
		applyFitMode();
		refreshSurface(true);
		view.invalidate();
	}

	/** For VLCPlayerSurfaceCallbacks. */
	static void invokeApplyFitMode(VLCPlayer player) {
		player.applyFitMode();
	}

	private void applyFitMode() {
		if (released || mediaPlayer == null) return;
		// Mode and view size are read on the calling thread and captured, so the VLC task uses
		// this moment's values and never touches the view.
		final VideoFitMode mode = fitMode;
		final View v = surfaceView;
		final int viewW = (v != null) ? v.getWidth() : 0;
		final int viewH = (v != null) ? v.getHeight() : 0;
		runOnVlcThread(() -> applyFitModeNow(mode, viewW, viewH));
	}

	/** For PlayerActionTask: the task that applyFitMode queues. */
	public static void invokeApplyFitModeWithArgs(VLCPlayer player, VideoFitMode mode, int viewW, int viewH) {
		player.applyFitModeNow(mode, viewW, viewH);
	}

	private void applyFitModeNow(VideoFitMode mode, int viewW, int viewH) {
		final MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		try {
			switch (mode) {
				case STRETCH_TO_FILL:
					// Scale 0 lets LibVLC size the video to its window.
					mp.setScale(0);
					if (viewW > 0 && viewH > 0) {
						// Stretching forces the view's own ratio. Example: a 1080x608 view sends
						// "1080:608", so the picture fills it whatever the source shape.
						mp.setAspectRatio(viewW + ":" + viewH);
					} else {
						// With no view size, a null ratio keeps the source ratio.
						mp.setAspectRatio(null);
					}
					break;
				default:
					// Every other mode keeps the source ratio in LibVLC; the view's layout in
					// updateSurfaceLayoutForFitMode does the shaping.
					mp.setScale(0);
					mp.setAspectRatio(null);
					break;
			}
		} catch (Throwable t) {
			Log.w(TAG, "applyFitMode (vlc) failed: " + t.getMessage());
		}
	}

	// Dimensions reçues par onNewVideoLayout ou lues sur les pistes.
	private volatile int videoWidth = 0;
	private volatile int videoHeight = 0;
	private volatile int videoVisibleWidth = 0;
	private volatile int videoVisibleHeight = 0;
	/**
	 * SAR defaults to 1:1, so getSourceAspectRatio is unchanged until LibVLC reports a SAR.
	 */
	private volatile int videoSarNum = 1;
	private volatile int videoSarDen = 1;

	// Prepared n'est émis qu'une fois par lecture : au premier onNewVideoLayout,
	// ou par preparedFallback programmé au premier événement Playing.
	private volatile boolean playingEventFired;
	/**
	 * Reset by stopAndPlay and stoppedNow; set by videoLayoutNow or notifyPreparedOnce.
	 */
	private volatile boolean preparedNotified;
	/**
	 * Delay after the first Playing event before the fallback checks for prepared, used when no
	 * video layout has arrived.
	 */
	private static final long PREPARED_FALLBACK_MS = 1_500;
	/**
	 * One Runnable instance, so main.removeCallbacks can cancel it by identity.
	 */
	private final Runnable preparedFallback = this::schedulePreparedCheckNow;

	@Override
	public void onEvent(MediaPlayer.Event event) {
		// snapPlaying changes here, when the event is delivered; every listener call is posted to
		// the main thread.
		switch (event.type) {
			case MediaPlayer.Event.Buffering: {
				// Example: 45.5 reports buffering true and 100 reports false.
				float pct = event.getBuffering();
				main.post(() -> bufferingNow(pct));
			} break;
			case MediaPlayer.Event.Playing:
				snapPlaying = true;
				main.post(this::playingNow);
				break;
			case MediaPlayer.Event.Paused:
				snapPlaying = false;
				main.post(this::pausedNow);
				break;
			case MediaPlayer.Event.Stopped:
				snapPlaying = false;
				main.post(this::stoppedNow);
				break;
			case MediaPlayer.Event.EndReached:
				snapPlaying = false;
				main.post(this::endReachedNow);
				break;
			case MediaPlayer.Event.EncounteredError:
				snapPlaying = false;
				// Not posted: handleEncounteredError drops repeats within one generation and posts
				// its own work.
				handleEncounteredError();
				break;
			case MediaPlayer.Event.LengthChanged: {
				long length = event.getLengthChanged();
				// Only positive lengths go into the snapshot; durationChangedNow filters again
				// before the callback.
				if (length > 0) snapDurationMs = length;
				main.post(() -> durationChangedNow(length));
			} break;
			case MediaPlayer.Event.ESAdded:
			case MediaPlayer.Event.ESDeleted:
				// Track lists and codecs are read again on the VLC thread when a stream appears or
				// disappears.
				runOnVlcThread(this::tracksChangedNow);
				break;
			default:
				break;
		}
	}

	private void bufferingNow(float pct) {
		if (released) return;
		Callback cb = callback;
		if (cb != null) cb.onBuffering(pct < 100f);
	}

	/** For VLCPlayerAction opcode 14. */
	static void invokePlaybackStarted(VLCPlayer player) {
		player.playingNow();
	}

	private void playingNow() {
		// Every main-thread handler below returns after release.
		if (released) return;
		Callback cb = callback;
		if (cb != null) cb.onPlaybackStateChanged(true);
		// The poll starts on Playing and stops on Paused, Stopped, EndReached or an error.
		startPositionPoll();
		refreshSurface();
		// The fallback is scheduled only for the first Playing event of each stopAndPlay.
		if (!playingEventFired) {
			playingEventFired = true;
			main.postDelayed(preparedFallback, PREPARED_FALLBACK_MS);
		}
	}

	/** For VLCPlayerAction opcode 15. */
	static void invokePlaybackPaused(VLCPlayer player) {
		player.pausedNow();
	}

	private void pausedNow() {
		if (released) return;
		stopPositionPoll();
		Callback cb = callback;
		if (cb != null) cb.onPlaybackStateChanged(false);
	}

	/** For VLCPlayerAction opcode 17. */
	static void invokePlaybackStopped(VLCPlayer player) {
		player.stoppedNow();
	}

	private void stoppedNow() {
		if (released) return;
		stopPositionPoll();
		// Cleared so the next video layout after a stop reports prepared again.
		preparedNotified = false;
		Callback cb = callback;
		if (cb != null) cb.onPlaybackStateChanged(false);
	}

	/** For VLCPlayerAction opcode 18. */
	static void invokePlaybackEnded(VLCPlayer player) {
		player.endReachedNow();
	}

	private void endReachedNow() {
		if (released) return;
		stopPositionPoll();
		Callback cb = callback;
		if (cb != null) cb.onPlaybackEnded();
	}

	/** For VLCPlayerLongAction's other opcodes. */
	static void invokeDurationChanged(VLCPlayer player, long length) {
		player.durationChangedNow(length);
	}

	private void durationChangedNow(long length) {
		if (released) return;
		Callback cb = callback;
		// Non-positive lengths never reach the callback.
		if (cb != null && length > 0) cb.onDurationChanged(length);
	}

	private void positionChangedNow(long position) {
		if (released) return;
		Callback cb = callback;
		if (cb != null) cb.onPositionChanged(position);
	}

	/** For VLCPlayerAction opcode 19. */
	static void invokeTracksAndCodecRefresh(VLCPlayer player) {
		player.tracksChangedNow();
	}

	private void tracksChangedNow() {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		// Codec names are compared before and after the read, so the codec callback fires only on
		// a real change.
		String previousAudio = lastAudioCodec;
		String previousVideo = lastVideoCodec;
		refreshCodecInfoFromSelectedTracks();
		if (!sameString(previousAudio, lastAudioCodec) || !sameString(previousVideo, lastVideoCodec)) {
			notifyCodecInfoChangedOnMain();
		}
		// Also rebuilds the track snapshot before the main-thread callback.
		notifyTracksChangedOnMain();
	}

	@Override
	public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		// A layout with a zero dimension is ignored, so the stored values always describe a real
		// frame.
		if (width == 0 || height == 0) return;
		videoWidth = width;
		videoHeight = height;
		videoVisibleWidth = visibleWidth;
		videoVisibleHeight = visibleHeight;
		videoSarNum = sarNum;
		videoSarDen = sarDen;
		// The fields are written on the calling thread; the callback and layout work run on the
		// main thread.
		main.post(() -> videoLayoutNow(width, height));
	}

	/** For PlayerIntDispatchTask's other opcodes. */
	static void invokeVideoLayout(VLCPlayer player, int width, int height) {
		player.videoLayoutNow(width, height);
	}

	private void videoLayoutNow(int width, int height) {
		if (released) return;
		// The media is read on the VLC thread, where zaps and release also touch it.
		runOnVlcThread(this::refreshCodecInfoFromSelectedTracks);
		Callback cb = callback;
		if (cb != null) cb.onVideoSizeChanged(width, height);
		updateSurfaceLayoutForFitMode();
		applyFitMode();
		BaseVideoSurfaceView view = surfaceView;
		if (view != null) {
			// Posted to the view so fit and a forced resize follow the layout change the aspect
			// update causes.
			view.post(() -> layoutSettledNow(view));
		}
		if (!preparedNotified) {
			// The first layout wins: the fallback is cancelled and the flag is set before the
			// prepared notice goes out.
			main.removeCallbacks(preparedFallback);
			preparedNotified = true;
			// Track lists and times are refreshed on the VLC thread, which then posts
			// notifyPreparedNow.
			runOnVlcThread(this::refreshTracksAndTimesNow);
		}
	}

	/** For VLCPlayerViewAction opcode 0. */
	static void invokeVideoLayoutForView(VLCPlayer player, BaseVideoSurfaceView view) {
		player.layoutSettledNow(view);
	}

	private void layoutSettledNow(BaseVideoSurfaceView view) {
		// Skips the task if the view changed after it was posted.
		if (released || surfaceView != view) return;
		applyFitMode();
		refreshSurface(true);
	}

	@Override
	public boolean isPlaying() {
		return !released && snapPlaying;
	}

	@Override
	public long getPositionMs() {
		if (released) return -1L;
		// Extrapolates only while playing. Example: 10000 ms stored 300 ms ago gives 10300, capped
		// at the duration if that is 10200; stored 1500 ms ago it gives 10000.
		long base = snapPositionMs;
		if (base < 0) return -1L;
		if (!snapPlaying) return base;
		long delta = SystemClock.elapsedRealtime() - snapPositionAt;
		// Extrapolation bornée à 1 s ; au-delà on rend la dernière position connue.
		if (delta <= 0 || delta > 1_000L) return base;
		long dur = snapDurationMs;
		long extrapolated = base + delta;
		if (dur > 0 && extrapolated > dur) return dur;
		return extrapolated;
	}

	@Override
	public long getDurationMs() {
		// -1 when unknown or after release.
		return released ? -1L : snapDurationMs;
	}

	private void startPositionPoll() {
		// Idempotent, so repeated Playing events do not stack poll loops.
		if (positionPollRunning) return;
		positionPollRunning = true;
		positionHandler.postDelayed(positionPoll, 500L);
	}

	private void stopPositionPoll() {
		positionPollRunning = false;
		// The flag is cleared before the removal, so a tick already running returns without
		// rescheduling.
		positionHandler.removeCallbacks(positionPoll);
	}

	/** For VLCPlayerAction opcode 3. */
	static void invokeRefreshTracksAndTimes(VLCPlayer player) {
		player.refreshTracksAndTimesNow();
	}

	private void refreshTracksAndTimesNow() {
		MediaPlayer mp = mediaPlayer;
		if (released || mp == null) return;
		refreshTracksInline(mp);
		refreshTimesInline(mp);
		// No once-check here: videoLayoutNow has already set preparedNotified before queuing this.
		main.post(this::notifyPreparedNow);
	}

	/** For VLCPlayerAction opcode 13. */
	static void invokeNotifyPrepared(VLCPlayer player) {
		player.notifyPreparedNow();
	}

	private void notifyPreparedNow() {
		if (released) return;
		notifyPrepared();
	}

	/** For VLCPlayerAction opcode 16. */
	static void invokePrepareCheckTracks(VLCPlayer player) {
		player.prepareCheckTracksNow();
	}

	private void prepareCheckTracksNow() {
		// Fallback path: it also refreshes codec details, because no video layout has triggered
		// that yet.
		if (preparedNotified || released) return;
		MediaPlayer mp = mediaPlayer;
		if (mp == null) return;
		refreshCodecInfoFromSelectedTracks();
		refreshTracksInline(mp);
		refreshTimesInline(mp);
		// notifyPreparedOnce checks the flag again, since a video layout may have reported
		// prepared while this task ran.
		main.post(this::notifyPreparedOnce);
	}

	/** For VLCPlayerAction's other opcodes. */
	static void invokeSchedulePreparedCheck(VLCPlayer player) {
		player.schedulePreparedCheckNow();
	}

	private void schedulePreparedCheckNow() {
		// Runs on the main thread from preparedFallback; the track and time reads are moved to the
		// VLC thread.
		if (preparedNotified || released) return;
		runOnVlcThread(this::prepareCheckTracksNow);
	}

	/** For VLCPlayerAction opcode 22. */
	static void invokeNotifyPreparedLate(VLCPlayer player) {
		player.notifyPreparedOnce();
	}

	private void notifyPreparedOnce() {
		if (preparedNotified || released) return;
		// The flag is set before the callback, so a concurrent path cannot send a second
		// onPrepared.
		preparedNotified = true;
		notifyPrepared();
	}

	private void notifyPrepared() {
		Callback cb = callback;
		if (cb == null) return;
		CodecInfo codecVideo = getVideoCodecInfo();
		CodecInfo codecAudio = getAudioCodecInfo();
		// The codec width is null whenever videoWidth is 0 or less, so the result is effectively
		// videoWidth; Math.max turns unknown sizes into 0.
		int width = codecVideo.width != null ? codecVideo.width : videoWidth;
		int height = codecVideo.height != null ? codecVideo.height : videoHeight;
		cb.onPrepared(new PlaybackInfo(
				getDurationMs(),
				Math.max(width, 0),
				Math.max(height, 0),
				codecVideo,
				codecAudio,
				listAudioTracks(),
				listSubtitleTracks()));
	}

	private void attachVoutInline(MediaPlayer mp) {
		// Needs a view with a valid surface; it does nothing when views are already attached, so
		// callers may call it freely.
		BaseVideoSurfaceView view = surfaceView;
		if (released || view == null) return;
		try {
			IVLCVout vlcVout = mp.getVLCVout();
			if (vlcVout.areViewsAttached()) return;
			Surface surface = view.getHolder().getSurface();
			if (surface == null || !surface.isValid()) return;
			vlcVout.setVideoSurface(surface, null);
			SurfaceView sub = subtitleSurface;
			if (sub != null) {
				// The subtitle surface is optional; video is attached without it if it is missing
				// or not yet valid.
				Surface subSurface = sub.getHolder().getSurface();
				if (subSurface != null && subSurface.isValid()) {
					vlcVout.setSubtitlesSurface(subSurface, null);
				}
			}
			// Passing this registers onNewVideoLayout for frame size reports.
			vlcVout.attachViews(this);
		} catch (Throwable t) {
			Log.w(TAG, "attachVoutInline failed", t);
		}
	}

	private void detachVoutInline(MediaPlayer mp) {
		try {
			IVLCVout vlcVout = mp.getVLCVout();
			// Does nothing when views are not attached; failures are logged, never thrown.
			if (vlcVout.areViewsAttached()) vlcVout.detachViews();
		} catch (Throwable t) {
			Log.w(TAG, "detachVoutInline failed", t);
		}
	}

	private void refreshTracksInline(MediaPlayer mp) {
		// Two separate volatile writes: a reader between them may see new audio tracks with old
		// subtitle tracks.
		snapAudioTracks = readAudioTracksInline(mp);
		snapSubtitleTracks = readSubtitleTracksInline(mp);
	}

	private List<TrackInfo> readAudioTracksInline(MediaPlayer mp) {
		MediaPlayer.TrackDescription[] tracks = safeGetAudioTracks(mp);
		if (tracks == null) return Collections.emptyList();
		int activeId = safeGetAudioTrack(mp);
		ArrayList<TrackInfo> out = new ArrayList<>();
		// Counts only playable tracks. Example: entries [-1 "Disable", 1 "", 2 "English"] give id
		// "1" labelled "Audio 1" and id "2" labelled "English".
		int fallbackIndex = 1;
		for (MediaPlayer.TrackDescription track : tracks) {
			if (!isPlayableTrack(track)) continue;
			String label = trackLabel(track, "Audio " + fallbackIndex);
			out.add(new TrackInfo(
					String.valueOf(track.id),
					"audio",
					label,
					label,
					null,
					track.id == activeId,
					false,
					false,
					false));
			fallbackIndex++;
		}
		return out;
	}

	private List<TrackInfo> readSubtitleTracksInline(MediaPlayer mp) {
		MediaPlayer.TrackDescription[] tracks = safeGetSubtitleTracks(mp);
		if (tracks == null) return Collections.emptyList();
		int activeId = safeGetSubtitleTrack(mp);
		ArrayList<TrackInfo> out = new ArrayList<>();
		// Same scheme as audio, with "Subtitle n" labels and type "sub".
		int fallbackIndex = 1;
		for (MediaPlayer.TrackDescription track : tracks) {
			if (!isPlayableTrack(track)) continue;
			String label = trackLabel(track, "Subtitle " + fallbackIndex);
			out.add(new TrackInfo(
					String.valueOf(track.id),
					"sub",
					label,
					label,
					null,
					track.id == activeId,
					false,
					false,
					false));
			fallbackIndex++;
		}
		return out;
	}

	/** For VLCPlayerPositionPoll. */
	static void invokeSamplePosition(VLCPlayer player, MediaPlayer mp) {
		player.refreshTimesInline(mp);
	}

	private void refreshTimesInline(MediaPlayer mp) {
		try {
			long t = mp.getTime();
			// A negative time leaves the last known position and its timestamp unchanged.
			if (t >= 0) {
				snapPositionAt = SystemClock.elapsedRealtime();
				snapPositionMs = t;
			}
		} catch (Throwable ignored) {
		}
		try {
			long len = mp.getLength();
			// A non-positive length resets the duration to unknown.
			snapDurationMs = len > 0 ? len : -1L;
		} catch (Throwable ignored) {
		}
	}

	private void resetSnapshot() {
		snapPlaying = false;
		snapPositionMs = -1L;
		snapPositionAt = 0L;
		snapDurationMs = -1L;
		snapAudioTracks = Collections.emptyList();
		snapSubtitleTracks = Collections.emptyList();
	}

	/**
	 * Une seule erreur est rapportée par génération de lecture. Le diagnostic
	 * réseau tourne sur un exécuteur dédié ; s'il est refusé, un message générique
	 * est rapporté.
	 */
	private void handleEncounteredError() {
		long generation = playGeneration.get();
		// getAndSet records this generation and returns the previous one; a match means this play
		// already reported an error.
		if (reportedErrorGeneration.getAndSet(generation) == generation) return;
		// Captured now, so the probe checks the URL that failed even if a zap follows.
		String url = currentMediaUrl;
		main.post(this::stopPollAfterErrorNow);
		try {
			errorDiagnosticExecutor.execute(() -> diagnoseAndReport(url, generation));
		} catch (RejectedExecutionException rejected) {
			// The diagnostic executor rejects work only after shutdownNow in release(), so
			// reportUnplayable then returns without calling back.
			main.post(() -> reportUnplayable(generation));
		}
	}

	/** For VLCPlayerAction opcode 1. */
	static void invokeStopPositionPoll(VLCPlayer player) {
		player.stopPollAfterErrorNow();
	}

	private void stopPollAfterErrorNow() {
		if (!released) stopPositionPoll();
	}

	/** For VLCPlayerLongStringAction opcode 0. */
	static void invokeDiagnoseError(long generation, VLCPlayer player, String url) {
		player.diagnoseAndReport(url, generation);
	}

	private void diagnoseAndReport(String url, long generation) {
		// Runs on the diagnostic thread and may block up to the probe timeouts.
		String message = diagnosePlaybackError(url);
		Log.e(TAG, message);
		// The generation check on the main thread drops a report that arrives after a zap or
		// release.
		main.post(() -> reportErrorIfCurrent(generation, message));
	}

	/** For VLCPlayerLongAction opcode 0. */
	static void invokeUnplayableError(VLCPlayer player, long generation) {
		player.reportUnplayable(generation);
	}

	private void reportUnplayable(long generation) {
		// A report for an earlier generation is dropped.
		if (released || generation != playGeneration.get()) return;
		Callback cb = callback;
		if (cb != null) {
			cb.onError(PlaybackErrors.message(
					PlaybackErrors.texte("errHttpOther", "Flux illisible ou serveur injoignable."),
					null));
		}
	}

	/** For VLCPlayerLongStringAction opcode 1. */
	static void invokeErrorCallback(long generation, VLCPlayer player, String message) {
		player.reportErrorIfCurrent(generation, message);
	}

	private void reportErrorIfCurrent(long generation, String message) {
		if (released || generation != playGeneration.get()) return;
		Callback cb = callback;
		if (cb != null) cb.onError(message);
	}

	private static String diagnosePlaybackError(String rawUrl) {
		// A null or blank URL is reported without any network access.
		if (rawUrl == null || rawUrl.trim().isEmpty()) {
			return PlaybackErrors.message(
				PlaybackErrors.texte("errNoUrl", "Aucune adresse de flux \u00e0 lire."),
				null);
		}
		HttpURLConnection connection = null;
		try {
			URL url = new URL(rawUrl);
			String scheme = url.getProtocol();
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return PlaybackErrors.message(
					PlaybackErrors.avec(
						PlaybackErrors.texte(
							"errUnsupportedSource", "Source non lisible ({{scheme}})."),
						"scheme",
						scheme),
					null);
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(ERROR_DIAGNOSTIC_TIMEOUT_MS);
			connection.setReadTimeout(ERROR_DIAGNOSTIC_TIMEOUT_MS);
			connection.setRequestProperty("Accept", "*/*");
			// Asks the server to close the connection; the body is never read, only status and
			// headers.
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("User-Agent", "VLC/4.0.0 LibVLC/4.0.0");
			// This call sends the request and waits for the status; the catch blocks below turn
			// the usual network failures into messages.
			int status = connection.getResponseCode();
			return describeHttpResponse(
				status,
				sanitizeHttpReason(connection.getResponseMessage()),
				connection.getContentType(),
				connection.getContentLengthLong());
		} catch (MalformedURLException exc) {
			// MalformedURLException and the next four are subclasses of IOException, so they must
			// come before the generic IOException branch.
			return PlaybackErrors.message(
				PlaybackErrors.texte("errBadUrl", "Adresse de flux invalide."),
				null);
		} catch (UnknownHostException exc) {
			return PlaybackErrors.message(
				PlaybackErrors.texte("errNetDns", "Nom du serveur introuvable (DNS)."),
				null);
		} catch (SocketTimeoutException exc) {
			return PlaybackErrors.message(
				PlaybackErrors.texte("errNetTimeout", "Le serveur n'a pas r\u00e9pondu \u00e0 temps."),
				null);
		} catch (ConnectException exc) {
			return PlaybackErrors.message(
				PlaybackErrors.texte("errNetRefused", "Connexion refus\u00e9e par le serveur."),
				null);
		} catch (SSLException exc) {
			return PlaybackErrors.message(
				PlaybackErrors.texte(
					"errNetTls", "\u00c9chec de la connexion s\u00e9curis\u00e9e (certificat ou protocole TLS)."),
				null);
		} catch (SecurityException exc) {
			// SecurityException is not an IOException and gets its own message.
			return PlaybackErrors.message(
				PlaybackErrors.texte("errNetDenied", "Android a refus\u00e9 l'acc\u00e8s \u00e0 cette adresse."),
				null);
		} catch (IOException exc) {
			return PlaybackErrors.message(
				PlaybackErrors.avec(
					PlaybackErrors.texte("errNetIo", "\u00c9chec r\u00e9seau ({{detail}})."),
					"detail",
					exc.getClass().getSimpleName()),
				null);
		} finally {
			// Always disconnects, so the probe leaves no open connection.
			if (connection != null) connection.disconnect();
		}
	}

	private static String describeHttpResponse(
			int status,
			String statusText,
			String contentType,
			long contentLength) {
		// A 2xx status means the server answered: either a content-type or length problem is
		// named, or the stream is reported as undecodable.
		if (status >= 200 && status < 300) {
			String mediaReason = PlaybackErrors.contenuNonJouable(contentType, contentLength);
			return PlaybackErrors.message(
				mediaReason != null
					? mediaReason
					: PlaybackErrors.texte(
						"errUndecodable",
						"Le serveur r\u00e9pond, mais le flux est illisible (format non pris en "
							+ "charge, m\u00e9dia corrompu ou d\u00e9codeur en \u00e9chec)."),
				status);
		}
		// Any other status maps to its HTTP message. Example: 404 gives PlaybackErrors.http(404),
		// tagged with 404.
		return PlaybackErrors.message(PlaybackErrors.http(status), status);
	}

	private static String sanitizeHttpReason(String reason) {
		if (reason == null) return "";
		// Example: "Not\r\nFound" becomes "Not  Found"; anything longer than 80 characters is cut
		// to 80.
		String clean = reason.replace('\r', ' ').replace('\n', ' ').trim();
		if (clean.length() > 80) return clean.substring(0, 80);
		return clean;
	}

	/** For VLCPlayerAction opcode 6. */
	static void invokeNotifyTracksChanged(VLCPlayer player) {
		player.notifyTracksChangedNow();
	}

	private void notifyTracksChangedNow() {
		if (released) return;
		Callback cb = callback;
		if (cb != null) cb.onTracksChanged();
	}

	private void notifyCodecInfoChangedOnMain() {
		// Posted, so the codec callback runs on the main thread.
		main.post(this::notifyCodecInfoChangedNow);
	}

	/** For VLCPlayerAction opcode 0. */
	static void invokeCodecInfoChangedOnMain(VLCPlayer player) {
		player.notifyCodecInfoChangedNow();
	}

	private void notifyCodecInfoChangedNow() {
		if (released) return;
		Callback cb = callback;
		if (cb == null) return;
		// Only a size callback goes out, and only when both dimensions are known.
		if (videoWidth > 0 && videoHeight > 0) {
			cb.onVideoSizeChanged(videoWidth, videoHeight);
		}
	}

	private void notifyTracksChangedOnMain() {
		MediaPlayer mp = mediaPlayer;
		// The snapshot is rebuilt on the calling VLC thread before the post, so listeners that
		// read the track lists see the new data.
		if (mp != null) refreshTracksInline(mp);
		main.post(this::notifyTracksChangedNow);
	}

	private float getSourceAspectRatio() {
		// Visible size is preferred over coded size. Example: 720x576 with SAR 16:15 gives 1.25 ×
		// 16/15 ≈ 1.333; unknown sizes give 0.
		int displayedW = videoVisibleWidth > 0 ? videoVisibleWidth : videoWidth;
		int displayedH = videoVisibleHeight > 0 ? videoVisibleHeight : videoHeight;
		if (displayedW <= 0 || displayedH <= 0) return 0f;
		float sourceRatio = (float) displayedW / (float) displayedH;
		// A SAR with a zero part is skipped, leaving the pixel ratio as it is.
		if (videoSarNum > 0 && videoSarDen > 0) sourceRatio *= (float) videoSarNum / (float) videoSarDen;
		return sourceRatio;
	}

	/** Same daemon thread as the VLC executor's factory in runOnVlcThread (for DispatchThreadFactory). */
	public static Thread buildVlcThread(Runnable runnable) {
		// Daemon thread with the same name as the executor threads created in runOnVlcThread.
		Thread thread = new Thread(runnable, "vlc-player");
		thread.setDaemon(true);
		return thread;
	}

	/** For VLCPlayerPositionPoll and VLCPlayerSubtitleCallbacks. */
	static void invokeRunOnVlcThread(VLCPlayer player, Runnable command) {
		player.runOnVlcThread(command);
	}

	private void runOnVlcThread(Runnable command) {
		// released is checked outside and again inside the lock, so no executor is created once
		// release() has started.
		if (released) return;
		ExecutorService exec;
		synchronized (execLock) {
			if (released) return;
			if (vlcExecutor == null) {
				// One thread runs every native call in submit order; this order is what lets zaps,
				// seeks and detaches rely on the tasks queued before them.
				vlcExecutor = Executors.newSingleThreadExecutor(runnable -> {
					Thread thread = new Thread(runnable, "vlc-player");
					thread.setDaemon(true);
					return thread;
				});
			}
			exec = vlcExecutor;
			// Exécuteur déjà arrêté par release() : la tâche est ignorée.
			if (exec.isShutdown() || exec.isTerminated()) return;
		}
		try {
			// A rejected task is ignored; callers that wait on a latch fall back on their
			// timeouts.
			exec.execute(command);
		} catch (Throwable ignored) {
		}
	}

	private static int safeGetAudioTrack(MediaPlayer mp) {
		if (mp == null) return -1;
		try {
			// -1 on failure matches no playable track id.
			return mp.getAudioTrack();
		} catch (Throwable ignored) {
			return -1;
		}
	}

	private static MediaPlayer.TrackDescription[] safeGetAudioTracks(MediaPlayer mp) {
		if (mp == null) return null;
		try {
			// null on failure; callers treat it as no tracks.
			return mp.getAudioTracks();
		} catch (Throwable t) {
			Log.w(TAG, "vlc getAudioTracks failed", t);
			return null;
		}
	}

	private static int safeGetSubtitleTrack(MediaPlayer mp) {
		if (mp == null) return -1;
		try {
			return mp.getSpuTrack();
		} catch (Throwable ignored) {
			return -1;
		}
	}

	private static MediaPlayer.TrackDescription[] safeGetSubtitleTracks(MediaPlayer mp) {
		if (mp == null) return null;
		try {
			return mp.getSpuTracks();
		} catch (Throwable t) {
			Log.w(TAG, "vlc getSpuTracks failed", t);
			return null;
		}
	}

	// Les entrées d'id négatif (dont « Disable », id -1) ne sont pas des pistes jouables.
	private static boolean isPlayableTrack(MediaPlayer.TrackDescription track) {
		// A null entry also counts as not playable.
		return track != null && track.id >= 0;
	}

	private static int countPlayableTracks(MediaPlayer.TrackDescription[] tracks) {
		if (tracks == null) return 0;
		int count = 0;
		for (MediaPlayer.TrackDescription track : tracks) {
			if (isPlayableTrack(track)) count++;
		}
		return count;
	}

	private static int parseTrackId(String trackId) {
		try {
			// Trimmed before parsing; any failure, null included, becomes the Integer.MIN_VALUE
			// sentinel.
			return Integer.parseInt(trackId.trim());
		} catch (Throwable ignored) {
			return Integer.MIN_VALUE;
		}
	}

	private static boolean sameString(String a, String b) {
		// Null-safe equality: two nulls are equal, and null never equals a string.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Réduit un libellé de codec à un nom court en majuscules :
	 * <ol>
	 *   <li>format "label - description" → le label ;</li>
	 *   <li>suffixe entre parenthèses type "H.265 (HEVC)" → le contenu des parenthèses ;</li>
	 *   <li>sinon → premier mot avant espace ou slash.</li>
	 * </ol>
	 */
	private static String shortCodec(String pretty) {
		if (pretty == null || pretty.isEmpty()) return null;
		String p = pretty.trim();

		// 1. "label - description"
		int dash = p.indexOf(" - ");
		if (dash > 0 && dash <= 12) return p.substring(0, dash).trim().toUpperCase(Locale.ROOT);

		// 2. Contenu entre parenthèses
		int open = p.lastIndexOf('(');
		int close = p.lastIndexOf(')');
		if (open >= 0 && close > open) {
			String inside = p.substring(open + 1, close).trim();
			if (!inside.toLowerCase(Locale.ROOT).startsWith("part") && !inside.contains(" ") && inside.length() <= 8)
				return inside.replace("-", "").toUpperCase(Locale.ROOT);
		}

		// 3. Premier mot avant espace/slash
		String first = p.split("[ /]")[0];
		return first.toUpperCase(Locale.ROOT);
	}

	private static String fourCCToString(int fourcc) {
		// 0 means no FourCC.
		if (fourcc == 0) return null;
		// Les 4 octets du FourCC, octet de poids faible en premier ; les octets nuls sont retirés.
		StringBuilder s = new StringBuilder();
		// Example: bytes 'a','v','c','1', low byte first, give "avc1".
		s.append((char) (fourcc & 0xFF));
		s.append((char) ((fourcc >> 8) & 0xFF));
		s.append((char) ((fourcc >> 16) & 0xFF));
		s.append((char) ((fourcc >> 24) & 0xFF));
		String out = s.toString().replace("\0", "").trim();
		if (out.isEmpty()) return null;
		return out;
	}

	/**
	 * Convertit un FourCC libVLC en type MIME ; les codecs non reconnus donnent
	 * {@code video/xxx} ou {@code audio/xxx}.
	 */
	private static String fourCCToCodecName(int fourcc, boolean video) {
		String s = fourCCToString(fourcc);
		// Unreadable FourCCs give null, so callers keep their previous codec.
		if (s == null || s.trim().isEmpty()) return null;
		// Normalises case and drops spaces, dashes and underscores. Example: "H264" becomes "h264"
		// and maps to video/avc.
		String k = s.trim().toLowerCase(Locale.ROOT).replace("\0", "").replace(" ", "").replace("-", "").replace("_", "");
		if (video) {
			if (k.equals("h264") || k.equals("avc1") || k.equals("avc3")) return "video/avc";
			if (k.equals("hevc") || k.equals("h265") || k.equals("hvc1") || k.equals("hev1")) return "video/hevc";
			if (k.equals("mp2v") || k.equals("mpeg2")) return "video/mpeg2";
			if (k.equals("mp4v") || k.equals("mpeg4")) return "video/mp4v-es";
			if (k.equals("vp8")) return "video/x-vnd.on2.vp8";
			if (k.equals("vp9")) return "video/x-vnd.on2.vp9";
			if (k.equals("av01") || k.equals("av1")) return "video/av01";
		} else {
			if (k.equals("mp4a") || k.equals("aac")) return "audio/mp4a-latm";
			if (k.equals("mpga") || k.equals("mp3")) return "audio/mpeg";
			if (k.equals("a52") || k.equals("ac3")) return "audio/ac3";
			if (k.equals("eac3")) return "audio/eac3";
			if (k.equals("opus")) return "audio/opus";
			if (k.equals("vorb")) return "audio/vorbis";
			if (k.equals("flac")) return "audio/flac";
			if (k.equals("dts")) return "audio/vnd.dts";
		}
		// An unknown code still gives a MIME-like name, for example "video/abcd", so this never
		// returns null for a readable FourCC.
		return (video ? "video/" : "audio/") + k;
	}

	/**
	 * Déduit un type MIME d'un nom de piste libVLC ("DTS 7.1", "AC3", …).
	 * Sert de repli quand les pistes du Media ne donnent pas le codec.
	 */
	private static String codecFromString(String name, boolean video) {
		if (name == null || name.trim().isEmpty()) return null;
		// Matching is by substring on the normalised name. Example: "DTS 7.1" becomes "dts7.1" and
		// maps to audio/vnd.dts.
		String nameNorm = name.toLowerCase(Locale.ROOT).replace("\0", "").replace(" ", "").replace("-", "").replace("_", "");
		if (video) {
			if (nameNorm.contains("h264") || nameNorm.contains("avc1") || nameNorm.contains("avc3")) return "video/avc";
			if (nameNorm.contains("hevc") || nameNorm.contains("h265") || nameNorm.contains("hvc1") || nameNorm.contains("hev1")) return "video/hevc";
			if (nameNorm.contains("mpeg2") || nameNorm.contains("mp2v")) return "video/mpeg2";
			if (nameNorm.contains("mpeg4") || nameNorm.contains("mp4v")) return "video/mp4v-es";
			if (nameNorm.contains("vp9")) return "video/x-vnd.on2.vp9";
			if (nameNorm.contains("vp8")) return "video/x-vnd.on2.vp8";
			if (nameNorm.contains("av01") || nameNorm.contains("av1")) return "video/av01";
		} else {
			if (nameNorm.contains("aac") || nameNorm.contains("mp4a")) return "audio/mp4a-latm";
			if (nameNorm.contains("mp3") || nameNorm.contains("mpga")) return "audio/mpeg";
			// eac3 avant ac3, car "eac3" contient "ac3".
			if (nameNorm.contains("eac3")) return "audio/eac3";
			if (nameNorm.contains("ac3") || nameNorm.contains("a52")) return "audio/ac3";
			if (nameNorm.contains("opus")) return "audio/opus";
			if (nameNorm.contains("vorbis")) return "audio/vorbis";
			if (nameNorm.contains("flac")) return "audio/flac";
			if (nameNorm.contains("dts")) return "audio/vnd.dts";
		}
		// Unlike fourCCToCodecName, a name that matches nothing gives null.
		return null;
	}

	/**
	 * Retrouve la {@link MediaPlayer.TrackDescription} dont l'{@code id} vaut
	 * {@code id}, ou à défaut la première piste jouable.
	 */
	private static MediaPlayer.TrackDescription findTrackDescriptionById(MediaPlayer.TrackDescription[] descs, int id) {
		if (descs == null) return null;
		MediaPlayer.TrackDescription firstPlayable = null;
		for (MediaPlayer.TrackDescription d : descs) {
			if (!isPlayableTrack(d)) continue;
			// A negative id never matches. Example: id -1 returns the first playable track, and an
			// empty or all-Disable array returns null.
			if (id >= 0 && d.id == id) return d;
			if (firstPlayable == null) firstPlayable = d;
		}
		return firstPlayable;
	}

	private static String trackLabel(MediaPlayer.TrackDescription track, String fallback) {
		// A null or blank name uses the numbered fallback label.
		if (track.name == null) return fallback;
		String label = track.name.trim();
		return label.isEmpty() ? fallback : label;
	}
}
