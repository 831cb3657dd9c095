/*
 * Plays live and VOD streams through a DualPlayerController that wraps either a Media3 or a LibVLC
 * backend. createPlayer builds the UI first: a full-screen Dialog for VOD, or a FrameLayout added
 * to the activity's decor view for live. It then creates the controller on the main thread, wires
 * its callbacks to LayoutProvider updates and starts playback. Stream changes, episode lists and
 * OpenSubtitles calls run on one I/O thread and return through runOnMainThread. streamToken is
 * bumped by every new stream, next episode and close, so stale results are dropped. close saves
 * the VOD position, cancels timers and handlers, then releases the controller, views and media
 * session.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import auth.AuthService;
import auth.BadCredentialsException;
import auth.NoAccountException;
import auth.NotConfiguredException;
import http.HttpResult;

import com.galrezo.cordova.plugins.mkEXO.player.DualPlayerController;
import com.galrezo.cordova.plugins.mkEXO.player.IVideoPlayer;
import com.galrezo.cordova.plugins.mkEXO.player.UnifiedPlayerView;
import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;
import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;
import com.caltator.MainActivity;
import com.caltator.PreferenceDataVod;
import com.caltator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CoreAndroid;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread, except by tasks queued through runOnIoThread.
 * Those tasks hand their results back through runOnMainThread, and the ones that start playback
 * check streamToken first.
 */
public class mkPlayer {
	/**
	 * Display modes are indexes into DISPLAY_MODE_LABELS. Mode 1 is "Fullscreen (16:9)" and is
	 * forced for the live mini player. Mode 4 is "Fit to Screen", which fitModeForIndex maps to
	 * FIT_TO_SCREEN and createPlayer restores at every start.
	 */
	private static final int DISPLAY_MODE_16_9 = 1;
	private static final int DISPLAY_MODE_DEFAULT = 4;
	/**
	 * Prefix of every playback error banner. buildPlaybackErrorMessage appends a space and a
	 * cause, and createPlayer shows it alone when building the player throws.
	 */
	private static String ERROR_PLAY = "Error while playing the stream: ";
	public static final String TAG = "ExoPlayerPlugin";
	/**
	 * Milliseconds the controls stay visible after the last interaction before
	 * _handlerMediaControl's posted hideControlOverlay runs, that is 7 seconds.
	 */
	private static final int TIME_TO_WAIT = 7000;
	/**
	 * Length of a trial session in milliseconds (60 s), counted from the moment
	 * startTrialExpireTimerIfNeeded runs; the badge counts it down one second at a time.
	 */
	private static final long TRIAL_EXPIRE_DELAY_MS = 60000L;
	/**
	 * Static, so it is shared by every mkPlayer instance; it holds the mode chosen in the display
	 * menu and is reset to DISPLAY_MODE_DEFAULT by each createPlayer.
	 */
	public static int modescreen = DISPLAY_MODE_DEFAULT;

	public Activity activity;

	// ─── Live container (présent dans les deux modes : fullscreen ET mini lecteur) ───
	private FrameLayout liveContainer;

	// ─── Vue commune ─────────────────────────────────────────────────────────────────
	private UnifiedPlayerView unifiedPlayerView;
	private View              playerRoot;          // layout inflaté dans le container
	private SubtitleView      subtitleView;

	// ─── Contrôleur de lecture dual (Media3 / LibVLC) ───────────────────────────────
	private DualPlayerController   dualPlayer;
	private Player.Listener        subtitleListener;
	private ExoPlayer              attachedExoPlayer;
	private Runnable               pendingTracksRunnable;
	private Field                  exoInternalPlayerField;

	private final Handler           mainExoMediaHandler = new Handler(Looper.getMainLooper());
	// ────────────────────────────────────────────────────────────────────────────────
	
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// Executors
	private ExecutorService ioExecutor;
	/**
	 * Guards creation and shutdown of ioExecutor, so runOnIoThread and shutdownExecutorsIfIdle
	 * never see a half-replaced executor.
	 */
	private final Object execLock = new Object();

	// Token pour annuler les opérations d'un stream précédent (évite le "retour en arrière")
	private final AtomicInteger streamToken = new AtomicInteger(0);

	// Cache des redirections résolues, accédé depuis le thread principal et l'executor I/O
	private final ConcurrentHashMap<String, String> redirectCache = new ConcurrentHashMap<>();

	/**
	 * rollBackVod stays true until the resume choice is settled: while true,
	 * publishCurrentVodPosition sends nothing and gotoLastPosition may still offer the saved
	 * position. close sets it back to true for the next VOD.
	 */
	private boolean vodPlayer = false, replay = false, firstLoadVod = true, rollBackVod = true, vlcPlayer=false;
	public boolean fullscreen = false;
	public int downPressCount=0;
	
	// Dernière URL lue, relancée au retour de mise en veille pour un direct VLC
	private volatile String derniereUrlLue = null;

	// URL du flux actuellement chargé dans le player (détection des hôtes locaux, sous-titres externes)
	private volatile String currentStreamUrl = null;

	// Vrai quand onPause a mis la lecture en pause : seul ce cas reprend dans onResume.
	private boolean pausedByLifecycle = false;

	// Index de la piste de sous-titres active.
	//   0 = Off, 1..n = pistes de sous-titres.
	public int activeSubtitle = 0;

	// Index de la piste audio active
	public int activeAudio    = 0;

	// Style de sous-titres appliqué (persisté) — voir applySubtitleStyleToView.
	//   0 = Youtube, 1 = Netflix, 2 = Amazon.
	public int activeSubtitleStyle = 0;

	private final Handler tickHandler = new Handler(Looper.getMainLooper());
	private Runnable tickRunnable;
	private boolean tickStarted = false;

	// Témoin de fin d'essai : Runnable planifié dans trialExpireHandler, annulé si le player est fermé avant l'échéance
	private final Handler trialExpireHandler = new Handler(Looper.getMainLooper());
	private Runnable trialExpireRunnable;
	// Runnable mettant à jour chaque seconde le compte à rebours affiché
	private Runnable trialTickRunnable;
	// Échéance absolue de l'essai en elapsedRealtime (monotone, insensible au réglage de l'horloge)
	private long trialDeadlineMs = 0L;

	// Dialog plein écran VOD
	private Dialog dialog;

    public Configuration config;
    private CordovaWebView webView;

    private SeekBar seekBar;

    /**
     * lastVodSaveMs is the elapsedRealtime of the last published VOD position, used for the 8 s
     * throttle; 0 lets the next publish through at once.
     */
    private long startTime = 0, lastVodUiMs = 0, lastVodSaveMs = 0;

    // Long press support
    private boolean isLongPressHandlerActivated = false;
    /**
     * The posted runnable only raises isLongPressHandlerActivated; closeNow removes anything still
     * pending on this handler.
     */
    private final Handler longPressHandler = new Handler(Looper.getMainLooper());
	private final Runnable longPressedRunnable = this::setLongPressHandlerActive;

	private boolean isLongPressEntreHandlerActivated = false;
	/**
	 * Same pattern as longPressHandler, for isLongPressEntreHandlerActivated.
	 */
	private final Handler longPressEntreHandler = new Handler(Looper.getMainLooper());
	private final Runnable longPressedEntreRunnable = this::setLongPressEntreHandlerActive;
	
	/**
	 * Holds at most one pending auto-hide, because _handlerMediaControl clears this handler before
	 * posting a new one.
	 */
	private final Handler overlayHandler = new Handler(Looper.getMainLooper());
	private Runnable runnableOverlay;
	
	private Uri urlQuit = null;

	/**
	 * Set only by createDialog from the live layout, so both stay null for the VOD dialog.
	 */
	public FrameLayout frameLayoutMain, relativeLayoutMain;

	//  episode
    private final List<String> items_url = new ArrayList<>(), items_title = new ArrayList<>(), items_logo = new ArrayList<>(), listEpisodes = new ArrayList<>(), titleEpisodes = new ArrayList<>();
    /**
     * Index in listEpisodes of the episode now playing. stopAndPlayNextEpisode plays index + 1,
     * and currentOpenSubtitlesQuery uses the title at this index.
     */
    private int nextSerieValue = 0;

    /**
     * Set by close and cleared by createPlayer; while true, the resume prompt is neither shown nor
     * allowed to seek.
     */
    private volatile boolean isClosing = false;

    /**
     * Written by onPictureInPictureModeChanged; while true, onPause returns at once so playback
     * continues in the PiP window.
     */
    private volatile boolean isInPipMode = false;

	private ImageButton btnBack;
	/**
	 * osDialog is the OpenSubtitles result list, kept so closeNow or a newer search can dismiss
	 * it.
	 */
	private Dialog menuDialog, resumePlaybackDialog, osDialog;
	/**
	 * Last track or mode popup shown on non-TV devices; closeNow dismisses it because its rows act
	 * on the player.
	 */
	private PopupWindow trackPopup;
	private FrameLayout contentContainer;
	private TextView dialogTitle;
	/**
	 * Decided once when the menu dialog is created: true on any device that is not a TV, where the
	 * bottom-sheet layout is used.
	 */
	private boolean isMobileSheet;
	private CastHelper castHelper;
	private MediaSessionCallback mMediaSessionCallback;
	private MediaSession mSession;
	/**
	 * One builder serves every updateMetadata call, so each call adds to or overwrites the keys
	 * that earlier calls set.
	 */
	private MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
	/**
	 * Makes completeResumeDecision act once per prompt. showResumePlaybackDialog sets it to false,
	 * and close sets it to true so late dialog callbacks do nothing.
	 */
	private boolean resumeDecisionHandled;

	/**
	 * The position in this array is the mode number stored in modescreen and passed to
	 * fitModeForIndex; index 0 and values outside 1..5 give VideoFitMode.DEFAULT.
	 */
	private static final String[] DISPLAY_MODE_LABELS = {
		"Default", "Fullscreen (16:9)", "Display in 4:3", "Stretch to Fill", "Fit to Screen", "Crop to Fill"
	};

	// Options de style des sous-titres (ordre = id appliqué par setSubtitleStyle).
	//   0 Youtube, 1 Netflix, 2 Amazon — voir applySubtitleStyleToView.
	private static final String[] SUBTITLE_STYLE_LABELS = {
		"Subtitle Youtube", "Subtitle Netflix", "Subtitle Amazon"
	};
	// Libellé court affiché sur le bouton (info_subtitle_style).
	private static final String[] SUBTITLE_STYLE_SHORT = { "YT", "NF", "AMZ" };

	/**
	 * "exo" selects the Media3 backend in initDualPlayerNow; any other value selects LibVLC. It is
	 * read only when the controller is created.
	 */
	public String currentPlayer = "exo";

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	private MainActivity mainActivity;
	private boolean isSeekPreviewMode = false;    // true = user is scrubbing with rewind/forward keys
	/**
	 * Target of the rewind or fast-forward preview in milliseconds; -1 means no preview is
	 * pending.
	 */
	private long    previewPositionMs  = -1;
	private boolean isUserSeeking      = false;
	/**
	 * Menu button that opened the current menu dialog on TV; -1 means none. The dismiss listener
	 * returns D-pad focus there.
	 */
	private int vodMenuOriginFocusId = -1;


	/**
	 * Copies url, title and logo of each configured item into three parallel lists. A malformed
	 * item ends the loop, so the lists keep only the items read before it.
	 */
	public mkPlayer(Configuration config, Activity activity, CallbackContext callbackContext, CordovaWebView webView){
		super();
		
		this.config = config;

		// Hooked before anything else, so errors raised from this point on are labelled from this
		// Configuration.
		brancherLibellesErreur();

		this.activity = activity;
		this.webView = webView;
		
		fullscreen = false;
		vodPlayer = false;

		try {
			JSONArray items = config.getItems();

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				items_url.add(item.optString("url", ""));
				items_title.add(item.optString("title", ""));
				items_logo.add(item.optString("logo", ""));
			}
		}catch(JSONException ignored){
		}

	}

	/**
	 * Stops the countdown and hides the badge, then shows again the Cast and PiP buttons that
	 * showTrialBadgeNow hid.
	 */
	public void clearTrialMode() {
		cancelTrialExpireTimer();
		runOnMainThread(this::showCastAndPipButtonsNow);
	}

    /**
     * Annule le témoin de fin d'essai et masque le badge d'essai.
     */
    private void cancelTrialExpireTimer() {
        // Both the per-second tick and the expiry runnable are posted on this handler, so one
        // null-token removal cancels both.
        try { trialExpireHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
        trialExpireRunnable = null;
        trialTickRunnable = null;
        trialDeadlineMs = 0L;
		runOnMainThread(this::hideTrialBadgeView);
    }

	public void setFirstLoadVod(boolean firstLoadVod) {
		this.firstLoadVod = firstLoadVod;
	}
	
	public boolean isFirstLoadVod() {
		return firstLoadVod;
	}
	
	public boolean isVlcPlayer() {
		return vlcPlayer;
	}
	
	public void setVlcPlayer(boolean vlcPlayer) {
		this.vlcPlayer = vlcPlayer;
	}
	
	public void setConfig(Configuration config){
		this.config = config;
		// Re-brancher après un éventuel changement de config (idempotent).
		brancherLibellesErreur();
	}

	/**
	 * Injecte le traducteur de libellés du plugin (Configuration.getErrorString)
	 * dans PlaybackErrors. Idempotent : réappliqué à chaque changement de Configuration.
	 */
	private void brancherLibellesErreur() {
		// translateError reads this.config on each call, so the hook follows the current
		// Configuration and returns an empty string while it is null.
		PlaybackErrors.setTraducteur(this::translateError);
	}

	private String translateError(String key) {
		Configuration config = this.config;
		return config != null ? config.getErrorString(key) : "";
	}
	
	public void setVodPlayer(boolean vodPlayer) {
		this.vodPlayer = vodPlayer;
	}
	
	public void setUrlQuit(Uri urlQuit) {
		this.urlQuit = urlQuit;
	}
	
	public void setFullscreen(boolean fullscreen)
	{
		// The banner is dismissed only when the mode really changes; the fit mode is reapplied in
		// every case because isLiveFloating depends on fullscreen.
		if (this.fullscreen != fullscreen)
		{
			masquerMessage();
		}
		
		this.fullscreen = fullscreen;
		applyDisplayMode();
	}
	
	public void setReplay(boolean replay) {
		this.replay = replay;
	}
	
	public boolean isReplay() {
		return replay;
	}
	
	public boolean isFullscreen() {
		return fullscreen;
	}
	
	public boolean isVodPlayer() {
		return vodPlayer;
	}
	
	public void setCurrentPlayer(String currentPlayer) {
		this.currentPlayer = currentPlayer;
	}

	public String getCurrentPlayer() {
		return currentPlayer;
	}
	
	public Uri getUrlQuit() {
		return urlQuit;
	}

	// ─── Init ExoPlayer / LibVLC ─────────────────────────────────────────────────
	private void applyDisplayMode() {
		// No-op until the controller exists, which is why initDualPlayerNow calls it again at its
		// end. Example: a live mini player with modescreen 3 gets mode 1 and ASPECT_16_9; once
		// fullscreen, the same 3 gives STRETCH_TO_FILL.
		if (dualPlayer == null) return;
		// Hors plein écran (mini lecteur live), forcer le mode 16:9.
		int mode = isLiveFloating() ? DISPLAY_MODE_16_9 : modescreen;
		try {
			// A backend that rejects the fit mode leaves the picture unchanged.
			dualPlayer.setVideoFitMode(fitModeForIndex(mode));
		} catch (Exception ignored) {}
	}

	/** Convertit un index de mode d'affichage en VideoFitMode. */
	private static VideoFitMode fitModeForIndex(int index) {
		// Example: 4 gives FIT_TO_SCREEN, the startup mode; 0, negative values and 6 or more all
		// give DEFAULT.
		switch (index) {
			case DISPLAY_MODE_16_9:              return VideoFitMode.ASPECT_16_9;
			case 2 /* 4:3 */:                   return VideoFitMode.ASPECT_4_3;
			case 3 /* stretch */:               return VideoFitMode.STRETCH_TO_FILL;
			case DISPLAY_MODE_DEFAULT /* 4 */:  return VideoFitMode.FIT_TO_SCREEN;
			case 5 /* crop */:                  return VideoFitMode.CROP_TO_FILL;
			default:                            return VideoFitMode.DEFAULT;
		}
	}

	/**
	 * VRAI uniquement pour le mini lecteur live (flux non VOD, non plein écran).
	 * Pour le VOD ou le live plein écran, on retourne false
	 * afin d'honorer le mode d'affichage choisi par l'utilisateur.
	 */
	private boolean isLiveFloating() {
		return !isVodPlayer() && !fullscreen;
	}

	private void initDualPlayer(Uri uri){
		// The controller and its views must be created on the main thread; callers on other
		// threads are queued on mainHandler.
		runOnMainThread(() -> initDualPlayerNow(uri));
	}

	private void initDualPlayerNow(final Uri uri) {
		// Only one controller per player; later streams go through setStream and stopAndPlay
		// instead of this method.
		if (dualPlayer != null) return;

		// Charger le style persisté avant de créer le contrôleur.
		try {
			// An empty value means no style was ever saved, and a non-numeric value is ignored;
			// either way the current activeSubtitleStyle is kept.
			String saved = PreferenceDataVod.getInstance(activity).getData("subtitleStyle");
			if (!saved.isEmpty()) {
				activeSubtitleStyle = Integer.parseInt(saved);
			}
		} catch (NumberFormatException ignored) {
		}

		// The backend is fixed for the life of this controller; changing currentPlayer later has
		// no effect until a new controller is built.
		var backend = "exo".equals(currentPlayer)
			? DualPlayerController.Backend.MEDIA3
			: DualPlayerController.Backend.VLC;

		MediaType mediaType = isVodPlayer() ? MediaType.VOD : MediaType.LIVE;
		// unifiedPlayerView must already come from createVodDialog or createDialog, which is why
		// createPlayer builds the UI before calling initDualPlayer.
		dualPlayer = new DualPlayerController(activity, unifiedPlayerView.getVideoSurfaceView(), backend, activeSubtitleStyle, mediaType);
		dualPlayer.setSubtitleView(unifiedPlayerView.getSubtitleView());
		dualPlayer.setVlcSubtitleSurface(unifiedPlayerView.getVlcSubtitleSurface());
		// Appliquer le style sauvegardé au SubtitleView Media3.
		applySubtitleStyleToView(activeSubtitleStyle);

		dualPlayer.setCallback(new IVideoPlayer.Callback() {
			@Override public void onPrepared(PlaybackInfo info) {
				// Propose la reprise à la dernière position enregistrée (VOD).
				gotoLastPosition();
				// Without PlaybackInfo, the resolution, track counts and progress bar are left as
				// they were.
				if (info != null) {
					LayoutProvider.showInfoResoltion(playerRoot, activity,
						info.videoWidth, info.videoHeight,
						info.videoCodec.codec, info.audioCodec.codec);
					LayoutProvider.showInfoVod(playerRoot, activity,
						info.subtitleTracks.size(), info.audioTracks.size());
					LayoutProvider.setupProgressBarVod(playerRoot, activity,
						info.durationMs, 0L);
				}
			}
			@Override public void onBuffering(boolean isBuffering) {
				LayoutProvider.showBufferingVisibility(
					playerRoot, activity, isBuffering, 100.0, false);
			}
			@Override public void onPlaybackStateChanged(boolean isPlaying) {
				// Passes !isPlaying, the same value playPause passes (true) right after pausing.
				LayoutProvider.hidePlayPause(
					playerRoot, activity, !isPlaying);
			}
			@Override public void onPositionChanged(long ms) {
				// Each position update feeds both the throttled JS publish (at most one every 8 s)
				// and the progress bar.
				publishCurrentVodPosition(ms);
				LayoutProvider.setupProgressBarPosition(
					playerRoot, activity, ms);
			}
			@Override public void onVideoSizeChanged(int width, int height) {
				// Zero or negative sizes come before the video is known and are ignored, as is an
				// update after the controller was released.
				if (width <= 0 || height <= 0 || dualPlayer == null) return;
				CodecInfo currentVideo = dualPlayer.getVideoCodecInfo();
				CodecInfo currentAudio = dualPlayer.getAudioCodecInfo();
				LayoutProvider.showInfoResoltion(playerRoot, activity,
					width, height, currentVideo.codec, currentAudio.codec);
			}
			@Override public void onDurationChanged(long ms) {
				LayoutProvider.setupProgressBarDuration(
					playerRoot, activity, ms);
			}
			@Override public void onTracksChanged() {
				if (dualPlayer == null) return;
				CodecInfo currentVideo = dualPlayer.getVideoCodecInfo();
				CodecInfo currentAudio = dualPlayer.getAudioCodecInfo();
				LayoutProvider.updateCodecInfo(playerRoot, activity,
					currentVideo.codec, currentAudio.codec);
			}
			@Override public void onError(String message) {
				showToast(buildPlaybackErrorMessage(message));
			}
			@Override public void onPlaybackEnded() {
				// Only plays something when a VOD has a loaded episode list and a next index; live
				// streams stop here.
				stopAndPlayNextEpisode();
			}
		});

		// Both URLs are recorded before playUrl, so onResume and buildPlaybackErrorMessage already
		// see this stream.
		derniereUrlLue = uri.toString();
		currentStreamUrl = derniereUrlLue;
		dualPlayer.playUrl(derniereUrlLue);

		// Démarrer le témoin de fin d'essai une fois la lecture amorcée
		startTrialExpireTimerIfNeeded();

		if (isVodPlayer()) {
			// prepareEpisodeListFrom bumps streamToken, so any stream work queued before this
			// point is dropped.
			prepareEpisodeListFrom();
		}

		// Earlier applyDisplayMode calls returned early because dualPlayer was still null.
		applyDisplayMode();
	}


	//  Construit le message d'erreur final à afficher, selon le message brut reçu du lecteur.
	private String buildPlaybackErrorMessage(String rawError) {
		// Les hôtes de boucle locale (127.0.0.1 / localhost) sont signalés comme bloqués.
		String urlLue = currentStreamUrl;
		String urlMin = urlLue != null ? urlLue.toLowerCase() : "";
		// Plain substring test on the lowercased URL, so these words also match in a path or query
		// string.
		String cause = (urlMin.contains("127.0.0.1") || urlMin.contains("localhost"))
		    ? "Host blocked (resolved to local loopback)" : null;

		// Messages PlaybackErrors.estFormate accepts are shown as they are, trimmed, without the
		// ERROR_PLAY prefix.
		if (cause == null && PlaybackErrors.estFormate(rawError)) {
			return rawError.trim();
		}
		if (cause == null && rawError != null) {
			String lower = rawError.toLowerCase();
			if (lower.startsWith("vlc http") || lower.startsWith("vlc network error") || lower.startsWith("vlc playback error")) {
				return rawError.trim();
			}
			// The checks run in this order and the first match wins, so a message holding both
			// "401" and "timeout" is reported as unauthorized.
			if (lower.contains("401") || lower.contains("unauthorized")) {
				cause = "Unauthorized (HTTP 401)";
			} else if (lower.contains("403") || lower.contains("forbidden")) {
				cause = "Access forbidden (HTTP 403)";
			} else if (lower.contains("502") || lower.contains("bad gateway")) {
				cause = "Bad gateway (HTTP 502): the streaming server received an invalid upstream response";
			} else if (lower.contains("407") || lower.contains("proxy_auth") || lower.contains("proxy authentication")) {
				cause = "Network proxy authentication required (HTTP 407), try another network";
			} else if (lower.contains("unknownhostexception") || lower.contains("unknown host")
					|| lower.contains("nodename nor servname") || lower.contains("no address associated")) {
				cause = "Host not recognized (DNS resolution failed)";
			} else if (lower.contains("timeout") || lower.contains("timed out")) {
				cause = "Connection timeout";
			} else if (lower.contains("connection refused")) {
				cause = "Connection refused by server";
			} else if (lower.contains("connection reset")) {
				cause = "Connection reset by server";
			} else if (lower.contains("protocolexception")) {
				cause = "Invalid server response (protocol violation)";
			} else {
				cause = rawError.trim();
			}
		}

		// Reached only when rawError is null and the URL is not a loopback address.
		if (cause == null) {
		    return ERROR_PLAY;
		}
		return ERROR_PLAY + " " + cause;
	}
	// ─── Menu / VOD ──────────────────────────────────────────────────────────────

	private void selectSubtitleStyle(int index) {
		// Applies the style, then stores it under "subtitleStyle", the key initDualPlayerNow reads
		// back when the next controller is built.
		activeSubtitleStyle = index;
		applySubtitleStyleToView(index);
		// Sauvegarder immédiatement.
		PreferenceDataVod.getInstance(activity).saveData("subtitleStyle", String.valueOf(index));
		// En lecture VLC, le style ne s'applique qu'à la prochaine ouverture : on le signale.
		if (dualPlayer != null && dualPlayer.getBackend() == DualPlayerController.Backend.VLC) {
			showToast("Subtitle style saved. It will be applied the next time VLC is opened.");
		}
	}

	private void applySubtitleStyleToView(int index) {
		// No-op before the player view exists; initDualPlayerNow calls this again once the view
		// and controller are in place.
		if (unifiedPlayerView == null) return;
		SubtitleView subtitleView = unifiedPlayerView.getSubtitleView();
		if (subtitleView == null) return;

		// 0 = Youtube (défaut) : texte blanc sur fond noir à 50 %.
		// 1 = Netflix : texte blanc sur fond noir à 80 %, taille plus grande.
		// 2 = Amazon : texte blanc avec contour noir, sans fond, taille plus petite.
		CaptionStyleCompat style;
		float size;
		// Index 0 and any unknown index take the default branch, while activeSubtitleStyle keeps
		// the raw index it was given.
		switch (index) {
			case 1:
				style = new CaptionStyleCompat(
					Color.WHITE,
					0xCC000000,
					Color.TRANSPARENT,
					CaptionStyleCompat.EDGE_TYPE_NONE,
					Color.TRANSPARENT,
					null);
				size = 0.059696f;
				break;
			case 2:
				style = new CaptionStyleCompat(
					Color.WHITE,
					Color.TRANSPARENT,
					Color.TRANSPARENT,
					CaptionStyleCompat.EDGE_TYPE_OUTLINE,
					Color.BLACK,
					null);
				size = 0.050635f;
				break;
			case 0:
			default:
				style = new CaptionStyleCompat(
					Color.WHITE,
					0x80000000,
					Color.TRANSPARENT,
					CaptionStyleCompat.EDGE_TYPE_NONE,
					Color.TRANSPARENT,
					null);
				size = 0.0533f;
				break;
		}

		subtitleView.setStyle(style);
		// Ignorer les styles et tailles embarqués (ASS/SSA) pour un rendu uniforme.
		subtitleView.setApplyEmbeddedStyles(false);
		subtitleView.setApplyEmbeddedFontSizes(false);
		// The size is a fraction of the subtitle view's height, so text scales with the player
		// between mini and fullscreen.
		subtitleView.setFractionalTextSize(size);

		if (dualPlayer != null) {
			// Also passes the index to the controller, which keeps it for its own subtitle
			// rendering.
			dualPlayer.setSubtitleStyle(index);
		}

		// Mettre à jour le bouton info (info_subtitle_style).
		updateSubtitleStyleLabel();
	}

	/**
	 * Clears the plugin's reference only when close returns normally; if close throws,
	 * Plugin.player keeps this instance.
	 */
	private void closeFromVod(View v){
		try{
			close();
			Plugin.player = null;
		}catch(Exception ignored){
		}
	}
	
	private void playPauseFromVod(View v){
		// Each VOD button first shows the controls, which restarts the 7 s auto-hide, then runs
		// its action.
		showController();
		playPause();
	}
	
	private void fastForwardFromVod(View v)
	{
		showController();
		fastForward();
	}
	
	private void rewindFromVod(View v)
	{
		showController();
		rewind();
	}

	private void onOpenSubsFromVod(View v) {
		// Stored first so that, on TV, closing the menu returns focus to this button.
		rememberVodMenuOrigin(v);
		showOpenSubtitlesDirectly();
	}
	
	private void enterPipFromVod(View v)
	{
		enterPictureInPicture();
	}

	/**
	 * The row index is ignored: these handlers serve the single placeholder row, and any click
	 * just closes the menu.
	 */
	private void dismissMenuFromAudioPanel(int which) { menuDialog.dismiss(); }
	private void dismissMenuFromSubtitlesNow(int which) { menuDialog.dismiss(); }

	/** Build a short readable name list for subtitle tracks. First item is always "Off". */
	private List<String> buildSubtitleNames(List<TrackInfo> tracks) {
		List<String> names = new ArrayList<>();
		names.add("Off");
		if (tracks != null) {
			for (TrackInfo t : tracks) {
				if (t == null) continue;
				names.add(t.lang == null || t.lang.isEmpty() ? "Subtitle " + t.id : t.lang);
			}
		}
		if (names.size() == 1) { names.clear(); names.add("No subtitles available"); }
		return names;
	}

	/** Build a short readable name list for audio tracks. */
	private List<String> buildAudioNames(List<TrackInfo> tracks) {
		List<String> names = new ArrayList<>();
		if (tracks != null) {
			for (TrackInfo t : tracks) {
				if (t == null) continue;
				names.add(t.lang == null || t.lang.isEmpty() ? "Audio " + t.id : t.lang);
			}
		}
		if (names.isEmpty()) names.add("No audio tracks available");
		return names;
	}

	/** Apply a subtitle track selection from the panel/button list. */
	private void applySubtitleSelection(List<TrackInfo> tracks, List<String> names, int which) {
		// activeSubtitle is stored before any check, so an index past the track list is remembered
		// even though no track changes. Row 0, including the mobile placeholder row, turns
		// subtitles off.
		activeSubtitle = which;
		if (which == 0) {
			dualPlayer.disableSubtitles();
			showToast("Subtitle disabled");
		} else if (tracks != null && which - 1 < tracks.size()) {
			dualPlayer.selectSubtitleTrack(tracks.get(which - 1).id);
			showToast("Subtitles: " + names.get(which));
		}
	}

	/** Apply an audio track selection from the panel/button list. */
	private void applyAudioSelection(List<TrackInfo> tracks, List<String> names, int which) {
		// The bounds check also covers the placeholder row: with no tracks, index 0 is not below
		// size 0, so nothing happens.
		if (tracks == null || which >= tracks.size()) return;
		activeAudio = which;
		dualPlayer.selectAudioTrack(tracks.get(which).id);
		showToast("Audio: " + names.get(which));
	}

	private void applyChosenSubtitleNow(Uri uri, String error, int remaining, String language) {
		// A null uri means the download or the cache write failed; error and remaining choose the
		// wording of the message.
		if (uri == null) {
			showToast(openSubtitlesErrorMessage(error, remaining));
			return;
		}
		if (dualPlayer != null) {
			// The current stream URL goes along with the file, so the controller can relate the
			// subtitle to the playing stream.
			dualPlayer.addExternalSubtitle(uri, "text/vtt", language, currentStreamUrl);
		}
		showToast("Subtitle loaded");
	}

	private void resolveNextEpisodeStream(final int index, final int token) {
		// Runs on the I/O thread because resolveUrlWithProxy may make a network request.
		String urlEpisode = listEpisodes.get(index);
		boolean proxyDns = false;
		try {
			JSONObject controller = config.getController();
			if (controller != null) proxyDns = controller.optBoolean("proxyDns", false);
		} catch (Exception ignored) {}
		final String urlRaw = proxyDns ? resolveUrlWithProxy(urlEpisode) : urlEpisode;
		// The token goes to the main thread so applyNextEpisodeNow can drop the result if another
		// stream or a close happened meanwhile.
		runOnMainThread(() -> applyNextEpisodeNow(token, urlRaw, index));
	}

	private void applyNextEpisodeNow(int token, String urlRaw, int index) {
		// A stale token means a newer stream, episode list or close came after this request, so
		// the old episode must not start.
		if (token != streamToken.get() || dualPlayer == null) return;
		currentStreamUrl = urlRaw;
		derniereUrlLue = urlRaw;
		dualPlayer.stopAndPlay(derniereUrlLue);
		try {
			JSONObject controller = config.getController();
			String nextTitle = (titleEpisodes != null && index < titleEpisodes.size()) ? titleEpisodes.get(index) : null;
			if (controller != null && nextTitle != null) {
				controller.put("streamTitle", nextTitle);
			}
			TextView titleView = playerRoot != null ? playerRoot.findViewById(R.id.exo_title) : null;
			if (titleView != null && nextTitle != null) {
				titleView.setText(nextTitle);
			}
			showController();
		} catch (Exception ignored) {}
		sendJavascriptEvent("nextserie");
		nextSerieValue = index;
		// Resetting to 0 makes the next position report for the new episode go out without waiting
		// for the 8 s throttle.
		lastVodSaveMs = 0;
	}

	private void showAspectFromButton(View v)      { showAspectDirectly(); }

	/**
	 * Always returns true, so the overlay consumes every touch and taps never reach the views
	 * below it.
	 */
	private static boolean consumeVodDetectorTouch(GestureDetector detector, View overlay, MotionEvent event) {
		detector.onTouchEvent(event);
		return true;
	}
	private void showSubtitlesFromButton(View v)   { showSubtitlesDirectlyDualPlayer(); }
	private void scrollToSelectedRadioNow(final int[] selected, final LinearLayout container, final ScrollView sv) {
		// Posted from showRadioList, so the rows are laid out and getTop and getHeight hold real
		// values.
		int idx = selected[0];
		if (idx < 0 || idx >= container.getChildCount()) return;
		final View selItem = container.getChildAt(selected[0]);
		// requestFocus() seulement sur TV (navigation D-pad)
		if (isAndoirdTV()) selItem.requestFocus();
		// Scroll to center the selected item
		int scrollY = Math.max(0, selItem.getTop() - sv.getHeight() / 2);
		sv.scrollTo(0, scrollY);
	}
	private void showAudioFromButton(View v)        { showAudioTracksDirectlyDualPlayer(); }
	private void enterPipFromButton(View v)         { enterPictureInPicture(); }
	private void showSubtitleStyleFromButton(View v) { showSubtitleStyleDirectly(); }

	private void toggleFullscreenFromButton(View v) {
		try {
			toggleFullscreen();
			// The page is told the new state after the switch, so it can lay itself out around the
			// player.
			if (isFullscreen()) sendJavascriptEvent("refreshFullscreenYes");
			else sendJavascriptEvent("refreshFullscreenNo");
		} catch (Exception ignored) {}
	}

    private void updateSubtitleStyleLabel()
    {
        if (playerRoot == null) return;
        TextView tv = playerRoot.findViewById(R.id.info_subtitle_style);
        if (tv != null)
        {
            // Reads SUBTITLE_STYLE_SHORT at activeSubtitleStyle, so the label follows whatever
            // index was stored last.
            tv.setText(SUBTITLE_STYLE_SHORT[activeSubtitleStyle]);
        }
    }
	
	private void setupVodTvDpadNavigation() {
		// Applies only to a VOD dialog shown on TV; touch devices keep their default focus
		// behaviour.
		if (!isVodTvDpadEnabled()) return;

		View touchOverlay = playerRoot.findViewById(R.id.player_touch_overlay);
		if (touchOverlay != null) {
			// The full-size touch overlay must not take focus, or the D-pad would stop on it
			// instead of on the controls.
			touchOverlay.setFocusable(false);
			touchOverlay.setFocusableInTouchMode(false);
		}

		int[] focusable = new int[] {
			R.id.btn_back,
			R.id.seekbar_progress,
			R.id.rewind,
			R.id.play_pause,
			R.id.fastforward,
			R.id.subtitles_layout,
			R.id.opensubtitles_layout,
			R.id.audio_layout,
			R.id.aspect_layout,
			R.id.subtitle_style_layout
		};
		for(int id : focusable) {
			View v = playerRoot.findViewById(id);
			if (v != null) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
			}
		}

		// Info labels and the Cast and PiP buttons are left out of D-pad navigation.
		int[] infoOnly = new int[] {
			R.id.technical_info_video,
			R.id.technical_info_audio,
			R.id.technical_info_reso,
			R.id.btn_cast,
			R.id.btn_pip
		};
		for(int id : infoOnly) {
			View v = playerRoot.findViewById(id);
			if (v != null) {
				v.setFocusable(false);
				v.setFocusableInTouchMode(false);
			}
		}

		int[] menuButtons = new int[] {
			R.id.subtitles_layout,
			R.id.opensubtitles_layout,
			R.id.audio_layout,
			R.id.aspect_layout,
			R.id.subtitle_style_layout
		};
		// The selector drawable makes the focused option button visible on a TV screen.
		for(int id : menuButtons) {
			View v = playerRoot.findViewById(id);
			if (v != null) v.setBackgroundResource(R.drawable.btn_player_option_selector);
		}

		// The dialog holds the key focus, so its key listener is where D-pad events arrive.
		dialog.setOnKeyListener(this::handleVodKeyFromDialog);

		requestVodControllerDefaultFocus();
	}

	private boolean handleVodKeyFromDialog(DialogInterface d, int keyCode, KeyEvent event) {
		return handleVodTvKeyEvent(event);
	}

	public boolean handleVodTvKeyEvent(KeyEvent event) {
		// Returns false for every key it does not consume, so the dialog or activity handles it as
		// usual.
		if (!isVodTvDpadEnabled() || event == null) return false;
		// Do not swallow keys while a plugin menu dialog is open.
		if (menuDialog != null && menuDialog.isShowing()) return false;

		int keyCode = event.getKeyCode();
		// Volume keys always pass through, so the system volume keeps working during playback.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			return false;
		}

		// Keys outside this set are never consumed here.
		boolean handledKey = keyCode == KeyEvent.KEYCODE_DPAD_UP
			|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
			|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
			|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
			|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
			|| keyCode == KeyEvent.KEYCODE_ENTER
			|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
			|| keyCode == KeyEvent.KEYCODE_BUTTON_A
			|| keyCode == KeyEvent.KEYCODE_BACK
			|| keyCode == KeyEvent.KEYCODE_ESCAPE
			|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
			|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
			|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
			|| keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
			|| keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD
			|| keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
			|| keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD;
		if (!handledKey) return false;
		// A held back is left to the activity, which finishes on its long press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isLongPress()) return false;
		// Key-up of a handled key is swallowed so that only ACTION_DOWN triggers an action; back
		// acts on its release instead, so that holding it can still become a long press.
		if (event.getAction() != (keyCode == KeyEvent.KEYCODE_BACK ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN)) return true;

		// Back and Escape act on release and close the player, then clear the plugin's reference
		// to it.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_ESCAPE) {
			close();
			Plugin.player = null;
			return true;
		}

		// Media keys act even while the controls are hidden, and each one also shows the controls.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			showController();
			playPause();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
				|| keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD) {
			showController();
			rewind();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
				|| keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD) {
			showController();
			fastForward();
			return true;
		}

		// With the controls hidden, the first D-pad or select press only reveals them and focuses
		// the seek bar, so it never triggers a control by accident.
		if (!LayoutProvider.isControlPlayerVisible(playerRoot, activity)) {
			showController();
			focusVodControl(R.id.seekbar_progress);
			return true;
		}

		// Every key that reaches this point restarts the 7 s auto-hide.
		_handlerMediaControl();
		View focus = playerRoot.findFocus();
		// Focus outside the known controls, for example on a view of the dialog itself, is pulled
		// back to the seek bar.
		if (!isVodControllerFocus(focus)) {
			focusVodControl(R.id.seekbar_progress);
			return true;
		}

		int currentId = focus.getId();
		// Up and down move between three levels: back button, seek bar, and the control row, where
		// down always lands on play/pause.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			focusVodControl(currentId == R.id.seekbar_progress ? R.id.btn_back : R.id.seekbar_progress);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			focusVodControl(currentId == R.id.btn_back ? R.id.seekbar_progress : R.id.play_pause);
			return true;
		}

		// On the seek bar, left and right move the preview by 30 s and select commits it through
		// playPause.
		if (currentId == R.id.seekbar_progress) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				rewind();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				fastForward();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
					|| keyCode == KeyEvent.KEYCODE_BUTTON_A) {
				playPause();
				return true;
			}
		}

		// Left to right order of the bottom row. Left and right skip hidden or disabled entries
		// and stop at either end without wrapping. Example: from audio_layout with
		// opensubtitles_layout hidden, left goes to subtitles_layout.
		int[] row = new int[] {
			R.id.rewind,
			R.id.play_pause,
			R.id.fastforward,
			R.id.subtitles_layout,
			R.id.opensubtitles_layout,
			R.id.audio_layout,
			R.id.aspect_layout,
			R.id.subtitle_style_layout
		};
		int index = -1;
		for (int i = 0; i < row.length; i++) {
			if (row[i] == currentId) {
				index = i;
				break;
			}
		}
		if (index >= 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			int next = nextVisibleVodControl(row, index, -1);
			if (next >= 0) focusVodControl(row[next]);
			return true;
		}
		if (index >= 0 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			int next = nextVisibleVodControl(row, index, 1);
			if (next >= 0) focusVodControl(row[next]);
			return true;
		}

		// Select on a row control clicks it; the back button is not in the row, so left and right
		// on it fall through and are consumed without moving.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
				|| keyCode == KeyEvent.KEYCODE_BUTTON_A) {
			focus.performClick();
			return true;
		}

		// Remaining handled keys are consumed so they cannot move focus in ways this handler did
		// not choose.
		return true;
	}

	private boolean isVodControllerFocus(View view) {
		if (view == null) return false;
		int id = view.getId();
		return id == R.id.seekbar_progress
			|| id == R.id.btn_back
			|| id == R.id.rewind
			|| id == R.id.play_pause
			|| id == R.id.fastforward
			|| id == R.id.subtitles_layout
			|| id == R.id.opensubtitles_layout
			|| id == R.id.audio_layout
			|| id == R.id.aspect_layout
			|| id == R.id.subtitle_style_layout;
	}

	private boolean isVodTvDpadEnabled() {
		// The common gate for all D-pad logic: false for live streams, for non-TV devices, and
		// once the VOD dialog is gone or its views cleared.
		return isVodPlayer() && isAndoirdTV() && dialog != null && dialog.isShowing() && playerRoot != null;
	}

	private void requestVodControllerDefaultFocus() {
		requestVodControllerFocus(R.id.seekbar_progress);
	}

	private void requestVodControllerFocus(final int viewId) {
		if (!isVodTvDpadEnabled()) return;
		// Posted so focus is requested after pending layout; the gate is tested again because the
		// dialog may have closed before the post runs.
		playerRoot.post(() -> {
			if (isVodTvDpadEnabled()) focusVodControl(viewId);
		});
	}

	/**
	 * Walks from index + step in that direction and returns the first visible, enabled entry, or
	 * -1 at either end of the row.
	 */
	private int nextVisibleVodControl(int[] row, int index, int step) {
		if (playerRoot == null) return -1;
		for (int i = index + step; i >= 0 && i < row.length; i += step) {
			View candidate = playerRoot.findViewById(row[i]);
			if (candidate != null && candidate.getVisibility() == View.VISIBLE && candidate.isEnabled()) {
				return i;
			}
		}
		return -1;
	}

	private void focusVodControl(int viewId) {
		if (playerRoot == null) return;
		View target = playerRoot.findViewById(viewId);
		// Hidden or disabled targets are ignored and focus stays where it was.
		if (target != null && target.getVisibility() == View.VISIBLE && target.isEnabled()) {
			target.setFocusable(true);
			target.setFocusableInTouchMode(true);
			target.requestFocus();
		}
	}

	private void onAspectFromVod(View v) {
		rememberVodMenuOrigin(v);
		showAspectDirectly();
	}

	private void onSubtitlesFromVod(View v) {
		rememberVodMenuOrigin(v);
		showSubtitlesDirectlyDualPlayer();
	}

	private void onAudioFromVod(View v) {
		rememberVodMenuOrigin(v);
		showAudioTracksDirectlyDualPlayer();
	}

	private void onSubtitleStyleFromVod(View v) {
		rememberVodMenuOrigin(v);
		showSubtitleStyleDirectly();
	}

	private void rememberVodMenuOrigin(View v) {
		if (!isVodTvDpadEnabled() || v == null) return;
		int id = v.getId();
		// Only the menu buttons are remembered; other views leave the previous origin in place.
		if (id == R.id.subtitles_layout
				|| id == R.id.opensubtitles_layout
				|| id == R.id.audio_layout
				|| id == R.id.aspect_layout
				|| id == R.id.subtitle_style_layout) {
			vodMenuOriginFocusId = id;
		}
	}



	private void showAudioPanel(final boolean withBack) {
		// The dialog is created before the null check so later calls find it ready, but it is
		// shown only when a controller exists.
		ensureMenuDialog();
		if (dualPlayer == null) {
			showToast("Player not ready");
			return;
		}
		menuDialog.show();
		dialogTitle.setText("Audio Tracks");
		btnBack.setVisibility(withBack ? View.VISIBLE : View.GONE);
		showLoadingInDialog();

		// The list is built in a later main-thread message, after the dialog and its spinner are
		// set up; closeNow clears mainHandler, so this never runs after close.
		mainHandler.post(this::populateAudioPanel);
	}

	private void populateAudioPanel() {
		List<TrackInfo> tracks = dualPlayer.listAudioTracks();
		List<String> names = buildAudioNames(tracks);
		// The placeholder row closes the menu when clicked instead of selecting a track.
		if (names.size() == 1 && names.get(0).startsWith("No ")) {
			showRadioList(names, 0, this::dismissMenuFromAudioPanel);
			return;
		}
		showRadioList(names, activeAudio, which -> applyAudioSelection(tracks, names, which));
	}

	private void showAudioTracksDirectlyDualPlayer() {
		if (isAndoirdTV()) {
			showAudioPanel(false);
			return;
		}
		if (dualPlayer == null) {
			showToast("Player not ready");
			return;
		}
		View anchor = playerRoot != null ? playerRoot.findViewById(R.id.audio_layout) : null;
		// On non-TV devices the list opens as a popup anchored to the audio button, built from the
		// tracks at the time the post runs.
		mainHandler.post(() -> showAudioPopupNow(anchor));
	}

	private void showAudioPopupNow(View anchor) {
		List<TrackInfo> tracks = dualPlayer.listAudioTracks();
		List<String> names = buildAudioNames(tracks);
		showMobilePopup(anchor, "AUDIO TRACKS", names, activeAudio, which -> applyAudioSelection(tracks, names, which));
	}

	private void showAudiosDualPlayer() {
		showAudioPanel(true);
	}

	private void showDisplayMode() {
		showDisplayPanel(true);
	}

	private void showDisplayPanel(final boolean withBack) {
		// Unlike the track panels, this needs no controller: the choice is stored in modescreen
		// and applyDisplayMode waits for a player.
		ensureMenuDialog();
		menuDialog.show();
		dialogTitle.setText("Display Mode");
		btnBack.setVisibility(withBack ? View.VISIBLE : View.GONE);

		final List<String> names = new ArrayList<>();
		for (String label : DISPLAY_MODE_LABELS) names.add(label);
		showRadioList(names, modescreen, this::onDisplayModeSelected);
	}

	private void showAspectDirectly() {
		if (isAndoirdTV()) {
			showDisplayPanel(false);
			return;
		}
		View anchor = playerRoot != null ? playerRoot.findViewById(R.id.aspect_layout) : null;
		final List<String> panelNames = new ArrayList<>();
		for (String label : DISPLAY_MODE_LABELS) panelNames.add(label);
		showMobilePopup(anchor, "DISPLAY MODE", panelNames, modescreen, this::onDisplayModeSelected);
	}

	/**
	 * Measures the content with no limits, then caps the width at 90% of the screen width and the
	 * height at 55% of the screen height; content within both limits keeps WRAP_CONTENT.
	 */
	private void showMobilePopup(View anchor, String title, List<String> items, int selectedIndex, OnItemSelectedListener listener) {
		View popupView = activity.getLayoutInflater().inflate(R.layout.popup_track_list, null);

		TextView popupTitle = popupView.findViewById(R.id.popup_title);
		popupTitle.setText(title);

		LinearLayout itemsContainer = popupView.findViewById(R.id.popup_items);
		final int headerColor = Color.parseColor("#c28204");
		// Clamps the selection to an existing row. Example: 7 with three items gives 2, -1 gives
		// 0, and an empty list gives 0.
		final int[] selIdx = { Math.max(0, Math.min(selectedIndex, Math.max(0, items.size() - 1))) };
		final List<View> popupRowViews = new ArrayList<>(items.size());
		// The row listeners are created before the popup exists, so they reach it through this
		// holder, which is filled once the popup is built.
		final PopupWindow[] holder = { null };

		for (int i = 0; i < items.size(); i++) {
			View row = activity.getLayoutInflater().inflate(R.layout.popup_track_item, itemsContainer, false);
			TextView label = row.findViewById(R.id.popup_item_label);
			ImageView check = row.findViewById(R.id.popup_item_check);

			label.setText(items.get(i));
			boolean sel = (i == selIdx[0]);
			check.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
			if (sel) {
				label.setTypeface(null, Typeface.BOLD);
				label.setTextColor(headerColor);
			}

			popupRowViews.add(row);
			final int pos = i;
			row.setOnClickListener(v -> onPopupItemClicked(popupRowViews, selIdx, check, label, headerColor, pos, listener, holder));
			itemsContainer.addView(row);
		}

		popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int contentWidth  = popupView.getMeasuredWidth();
		int contentHeight = popupView.getMeasuredHeight();

		int targetWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f);
		int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f);

		int popupWidth  = contentWidth  > targetWidth ? targetWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
		int popupHeight = contentHeight > maxHeight   ? maxHeight   : ViewGroup.LayoutParams.WRAP_CONTENT;

		// Focusable, so the popup takes input; with a background set and outside touch enabled, a
		// touch outside dismisses it.
		PopupWindow popup = new PopupWindow(popupView, popupWidth, popupHeight, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setElevation(20f);
		popup.setOutsideTouchable(true);
		holder[0] = popup;
		// Kept so closeNow can dismiss a popup whose rows act on the player.
		trackPopup = popup;

		if (anchor != null && anchor.isAttachedToWindow()) {
			int actualWidth  = Math.min(contentWidth,  targetWidth);
			int actualHeight = Math.min(contentHeight, maxHeight);
			// showAsDropDown offsets from the anchor's bottom-left corner. These values
			// right-align the popup with the anchor and place it above it with an 8 px gap.
			// Example: anchor 120x60, popup 400x300 gives x = -280 and y = -368, so the popup ends
			// 8 px above the anchor's top.
			int x = anchor.getWidth() - actualWidth;
			int y = -(anchor.getHeight() + actualHeight + 8);
			popup.showAsDropDown(anchor, x, y);
		} else {
			// Without an attached anchor, the popup is centered on the activity's window.
			popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}

	// Déplace la coche sur la ligne choisie, notifie le listener puis ferme le popup.
	private static void onPopupItemClicked(List<View> rows, int[] selIdx, ImageView check, TextView label, int color,
			int pos, OnItemSelectedListener listener, PopupWindow[] holder) {
		// selIdx is shared by every row's listener, so it always names the row marked last, and
		// only that row is unmarked.
		View previous = rows.get(selIdx[0]);
		previous.findViewById(R.id.popup_item_check).setVisibility(View.INVISIBLE);
		TextView previousLabel = previous.findViewById(R.id.popup_item_label);
		previousLabel.setTypeface(null, Typeface.NORMAL);
		previousLabel.setTextColor(Color.WHITE);
		check.setVisibility(View.VISIBLE);
		label.setTypeface(null, Typeface.BOLD);
		label.setTextColor(color);
		selIdx[0] = pos;
		// The listener runs before the popup is dismissed.
		listener.onItemSelected(pos);
		PopupWindow popup = holder[0];
		if (popup != null) {
			popup.dismiss();
		}
	}

	private void showSubtitleStyleDirectly() {
		// Needs no controller: selectSubtitleStyle styles the view and saves the preference even
		// before playback starts.
		if (isAndoirdTV()) {
			showSubtitleStylePanel(false);
			return;
		}
		View anchor = playerRoot != null ? playerRoot.findViewById(R.id.subtitle_style_layout) : null;
		final List<String> panelNames = new ArrayList<>();
		for (String label : SUBTITLE_STYLE_LABELS) panelNames.add(label);
		showMobilePopup(anchor, "SUBTITLE STYLE", panelNames, activeSubtitleStyle, this::selectSubtitleStyle);
	}

	private void showSubtitleStylePanel(final boolean withBack) {
		ensureMenuDialog();
		menuDialog.show();
		dialogTitle.setText("Subtitles Style");
		btnBack.setVisibility(withBack ? View.VISIBLE : View.GONE);
		final List<String> panelNames = new ArrayList<>();
		for (String label : SUBTITLE_STYLE_LABELS) panelNames.add(label);
		showRadioList(panelNames, activeSubtitleStyle, this::selectSubtitleStyle);
	}

	/**
	 * position is the row index in the list that was shown, before any mapping to track ids.
	 */
	public interface OnItemSelectedListener { void onItemSelected(int position); }

	private void showSubtitlesDirectlyDualPlayer() {
		// Panneau sur TV, popup compact ailleurs.
		if (isAndoirdTV()) {
			showSubtitlesPanel(false);
			return;
		}
		if (dualPlayer == null) {
			showToast("Player not ready");
			return;
		}
		View anchor = playerRoot != null ? playerRoot.findViewById(R.id.subtitles_layout) : null;
		mainHandler.post(() -> showSubtitlePopupNow(anchor));
	}

	private void showSubtitlePopupNow(View anchor) {
		// Built from the tracks present when the post runs, so tracks found after that need the
		// popup to be opened again.
		List<TrackInfo> tracks = dualPlayer.listSubtitleTracks();
		List<String> names = buildSubtitleNames(tracks);
		showMobilePopup(anchor, "SUBTITLES", names, activeSubtitle, which -> applySubtitleSelection(tracks, names, which));
	}

	private void showSubtitlesDualPlayer() {
		showSubtitlesPanel(true);
	}

	private void showSubtitlesPanel(final boolean withBack) {
		ensureMenuDialog();
		if (dualPlayer == null) {
			showToast("Player not ready");
			return;
		}
		menuDialog.show();
		dialogTitle.setText("Subtitles");
		btnBack.setVisibility(withBack ? View.VISIBLE : View.GONE);
		showLoadingInDialog();

		mainHandler.post(this::populateSubtitlesPanel);
	}

	private void populateSubtitlesPanel() {
		// Same flow as populateAudioPanel, with the "Off" row at index 0.
		List<TrackInfo> tracks = dualPlayer.listSubtitleTracks();
		List<String> names = buildSubtitleNames(tracks);
		if (names.size() == 1 && names.get(0).startsWith("No ")) {
			showRadioList(names, 0, this::dismissMenuFromSubtitlesNow);
			return;
		}
		showRadioList(names, activeSubtitle, which -> applySubtitleSelection(tracks, names, which));
	}

	/**
	 * Replaces whatever the menu dialog showed. Unlike the popup, choosing a row keeps the dialog
	 * open and only moves the accent. The scroll to the selected row is posted until layout gives
	 * rows their positions.
	 */
	private void showRadioList(List<String> items, int selectedIndex, OnItemSelectedListener listener) {
		final ScrollView scroll = (ScrollView) activity.getLayoutInflater().inflate(R.layout.dialog_list_menu, contentContainer, false);
		final LinearLayout container = scroll.findViewById(R.id.items_container);
		contentContainer.removeAllViews();
		contentContainer.addView(scroll);

		final int accentColor = Color.parseColor("#c28204");
		final int[] selIdx = { Math.max(0, Math.min(selectedIndex, Math.max(0, items.size() - 1))) };
		final List<View> rows = new ArrayList<>(items.size());
		for (int i = 0; i < items.size(); i++) {
			View row = activity.getLayoutInflater().inflate(R.layout.dialog_list_item, container, false);
			TextView label = row.findViewById(R.id.item_label);
			View accent = row.findViewById(R.id.item_accent);
			label.setText(items.get(i));
			boolean sel = (i == selIdx[0]);
			accent.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
			if (sel) {
				label.setTypeface(null, Typeface.BOLD);
				label.setTextColor(accentColor);
			}
			rows.add(row);
			final int pos = i;
			row.setOnClickListener(v -> onRadioItemClicked(rows, selIdx, accent, label, accentColor, pos, listener));
			container.addView(row);
		}
		scroll.post(() -> scrollToSelectedRadioNow(selIdx, container, scroll));
	}

	// Déplace l'accent sur la ligne choisie puis notifie le listener.
	private static void onRadioItemClicked(List<View> rows, int[] selIdx, View accent, TextView label, int color,
			int pos, OnItemSelectedListener listener) {
		// Same bookkeeping as onPopupItemClicked, without dismissing anything.
		View previous = rows.get(selIdx[0]);
		previous.findViewById(R.id.item_accent).setVisibility(View.INVISIBLE);
		TextView previousLabel = previous.findViewById(R.id.item_label);
		previousLabel.setTypeface(null, Typeface.NORMAL);
		previousLabel.setTextColor(Color.WHITE);
		accent.setVisibility(View.VISIBLE);
		label.setTypeface(null, Typeface.BOLD);
		label.setTextColor(color);
		selIdx[0] = pos;
		listener.onItemSelected(pos);
	}

	// Réutilise l'executor existant si encore actif
	private void runOnIoThread(Runnable work) {
		// A single-thread executor runs tasks one at a time in submission order. A new one is
		// created after close shut the last one down, so work started after a close runs on a
		// fresh thread.
		ExecutorService ex;
		synchronized (execLock) {
			if (ioExecutor == null || ioExecutor.isShutdown() || ioExecutor.isTerminated()) {
				ioExecutor = Executors.newSingleThreadExecutor();
			}
			ex = ioExecutor;
		}
		// execute is called outside the lock; if a close shuts the executor down in between, the
		// task is rejected.
		ex.execute(work);
	}
	private void runOnMainThread(Runnable work) {
		// On the main thread the work runs inline, so callers see its effect at once. Otherwise it
		// is posted to mainHandler, which closeNow clears, so work still queued at close is
		// dropped.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			work.run();
		} else {
			mainHandler.post(work);
		}
	}

	private void shutdownExecutorsIfIdle() {
		// Shuts down whether or not work is queued: shutdownNow drops tasks that have not started
		// and interrupts the running one.
		synchronized (execLock) {
			try { if (ioExecutor != null) { ioExecutor.shutdownNow(); ioExecutor = null; }
			} catch (Exception ignored) {}
		}
		//  purge cache redirection lors du close()
		try { redirectCache.clear(); } catch (Throwable ignored) {}
	}

	private void createMediaSession(Activity context){
		// Built once per player and released by closeNow; later calls while a session exists
		// change nothing.
		if(mSession == null){
			mSession = new MediaSession(context, TAG);

			// Create callbacks
			mMediaSessionCallback = new MediaSessionCallback();
			mSession.setCallback(mMediaSessionCallback);

			// Set flags
			mSession.setFlags(
					MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS |
							MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);

			mSession.setActive(true);
		}	
	}

	// Les commandes média play/pause ferment le player.
	public class MediaSessionCallback extends MediaSession.Callback{

		@Override
		public void onPlay() {
			close();
		}

		@Override
        public void onPause() {
			close();
        }
	}

	private void hideControlOverlay() {
		LayoutProvider.hideControlPlayer(playerRoot, activity, isVodPlayer(), true);
	}

	/**
	 * Restarts the auto-hide countdown. Example: controls shown at 0 s and a key pressed at 5 s
	 * hide them at 12 s rather than 7 s.
	 */
	private void _handlerMediaControl()
	{
		if (playerRoot == null) return;
		runnableOverlay = this::hideControlOverlay;
		overlayHandler.removeCallbacksAndMessages(null);
		overlayHandler.postDelayed(runnableOverlay, TIME_TO_WAIT);
	}

	private String getOriginUrl(String url) {
		try {
			url = URLDecoder.decode(Uri.parse(url).getQueryParameter("url"), "UTF-8");
		} catch (Exception ignored) {}
		return url;
	}

	/**
	 * Makes one request without following redirects, with 2 s connect and read timeouts. Only 301,
	 * 302, 303, 307 and 308 with a Location header change the result. Each outcome, including "no
	 * redirect", is cached by input URL; network failures throw and are not cached.
	 */
	private String resolveRedirect(String urlS) throws IOException {
		if (urlS == null) return null;

		// Retour immédiat si déjà résolu pour cette URL (évite requêtes HTTP redondantes)
		final String cached = redirectCache.get(urlS);
		if (cached != null) return cached;

		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlS);
			connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			// If HEAD cannot be set, the request goes out with the connection's default method.
			try { connection.setRequestMethod("HEAD"); } catch (Exception ignored) {}
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);

			int code = connection.getResponseCode();
			String resolved = urlS; // valeur par défaut = URL originale

			switch (code) {
				case 301, 302, 303, 307, 308 -> {
					String redirect = connection.getHeaderField("Location");
					if (redirect != null && !redirect.isEmpty()) {
						resolved = new URL(url, redirect).toString();
					}
				}
				default -> { /* 200 ou autre : on garde l'URL originale */ }
			}

			//  purge cache si > 200 entrées
			try { if (redirectCache.size() > 200) redirectCache.clear(); } catch (Throwable ignored) {}
			redirectCache.put(urlS, resolved);
			return resolved;

		} finally {
			if (connection != null) {
				try { connection.disconnect(); } catch (Exception ignored) {}
			}
		}
	}

	/** Résout une redirection si controller.proxyDns est actif ; sinon renvoie l'URL telle quelle. */
	private String resolveUrlWithProxy(String url) {
		boolean proxyDns = false;
		try {
			JSONObject controller = config.getController();
			if (controller != null) proxyDns = controller.optBoolean("proxyDns", false);
		} catch (Exception ignored) {}
		// With proxyDns on, the result is the redirect target when it differs from the input.
		// Otherwise, including after a network failure, it is the decoded "url" query parameter,
		// or the input itself when there is none.
		if (!proxyDns) return url;

		String resolved;
		try {
			resolved = resolveRedirect(url);
		} catch (Exception e) {
			return getOriginUrl(url);
		}
		if (resolved != null && !resolved.equals(url)) {
			return resolved;
		}
		return getOriginUrl(url);
	}

	private static String sanitizeHttpUrlForPlayer(String url) throws URISyntaxException {
		if (url == null) {
			throw new URISyntaxException("null", "URL is null");
		}
		String cleaned = url.trim().replace("\r", "").replace("\n", "").replace(" ", "%20");
		if (cleaned.startsWith("//")) {
			cleaned = "http:".concat(cleaned);
		} else if (!cleaned.contains("://")) {
			cleaned = "http://".concat(cleaned);
		}
		URI uri = new URI(cleaned);
		String scheme = uri.getScheme();
		if (scheme == null) {
			throw new URISyntaxException(cleaned, "Missing scheme");
		}
		// URLs whose scheme is neither http nor https, such as rtsp, are returned after the text
		// clean-up alone.
		if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
			return cleaned;
		}
		String host = uri.getHost();
		if (host == null || host.isEmpty()) {
			throw new URISyntaxException(cleaned, "Missing host");
		}
		// The host is converted to its ASCII form. A host with '_' is rejected, which
		// resolveAndApplyStream reports as an invalid URL.
		String asciiHost = IDN.toASCII(host);
		if (asciiHost.contains("_")) {
			throw new URISyntaxException(cleaned, "Invalid host (contains '_'): ".concat(host));
		}
		// Rebuilt from the parsed parts with the ASCII host, keeping user info, port, path, query
		// and fragment.
		return new URI(uri.getScheme(), uri.getUserInfo(), asciiHost, uri.getPort(), uri.getRawPath(), uri.getRawQuery(),
				uri.getRawFragment()).toASCIIString();
	}

	/**
	 * Splits on '&' and on the first '=' of each pair, decoding both sides. Example:
	 * "a=1&b=x%3Dy&c" gives a=1, b=x=y and c="". A later duplicate key replaces the earlier one,
	 * and a decoding error ends parsing with the pairs read so far.
	 */
	public static Map<String, String> parseQueryParams(String query) {
		HashMap<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty()) return params;
		String[] pairs = query.split("&");
		try {
			for (String pair : pairs) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"),
						kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		} catch (Exception ignored) {}
		return params;
	}

	// ─── UI helpers ──────────────────────────────────────────────────────────────

	private void ensureMenuDialog() {
		// Created once and reused; closeNow only dismisses it, so its layout choice and its views
		// persist for the life of this player.
		if (menuDialog == null) {
			createMenuDialog();
		}
	}

	private void createMenuDialog() {
		// TV uses a centered panel 85% of the screen wide; other devices use a full-width sheet at
		// the bottom.
		isMobileSheet = !isAndoirdTV();
		menuDialog = new Dialog(activity);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.setContentView(isMobileSheet ? R.layout.dialog_bottom_sheet : R.layout.dialog_player_menu);
		menuDialog.setCancelable(true);

		// A transparent window background lets the layout's own background and rounded corners
		// show.
		menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		WindowManager.LayoutParams lp = menuDialog.getWindow().getAttributes();
		if(isMobileSheet) {
			lp.gravity = Gravity.BOTTOM;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			lp.gravity = Gravity.CENTER;
			lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
		}
		menuDialog.getWindow().setAttributes(lp);

		dialogTitle = menuDialog.findViewById(R.id.dialog_title);
		btnBack = menuDialog.findViewById(R.id.btn_back);
		contentContainer = menuDialog.findViewById(R.id.content_container);

		// The back button returns to the main options list built by showMainMenu.
		btnBack.setOnClickListener(this::onShowMainMenuButton);

		menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// On a VOD TV player, closing a menu shows the controls again and returns focus to
				// the button that opened it, or to the seek bar.
				if (isVodTvDpadEnabled()) {
					int returnFocusId = vodMenuOriginFocusId;
					vodMenuOriginFocusId = -1;
					showController();
					requestVodControllerFocus(returnFocusId != -1 ? returnFocusId : R.id.seekbar_progress);
				}
			}
		});

		View btnClose = menuDialog.findViewById(R.id.btn_close);
		if (btnClose != null) {
			btnClose.setOnClickListener(v -> menuDialog.dismiss());
		}
	}

	private void showMainMenu() {
		// Uses views found in createMenuDialog, so ensureMenuDialog must have run first, as
		// showMenu does.
		dialogTitle.setText("Options");
		btnBack.setVisibility(View.GONE);

		View menuView = activity.getLayoutInflater().inflate(R.layout.dialog_main_menu, contentContainer, false);

		contentContainer.removeAllViews();
		contentContainer.addView(menuView);

		menuView.findViewById(R.id.menu_display_mode).setOnClickListener(v -> showDisplayMode());

		menuView.findViewById(R.id.menu_subtitles).setOnClickListener(v -> showSubtitlesDualPlayer());

		menuView.findViewById(R.id.menu_subtitle_style).setOnClickListener(v -> showSubtitleStylePanel(true));

		menuView.findViewById(R.id.menu_audios).setOnClickListener(v -> showAudiosDualPlayer());
	}

	private void showLoadingInDialog() {
		// Placeholder content until a posted populate method replaces it with the list; the
		// padding and margin are in pixels.
		contentContainer.removeAllViews();
		LinearLayout loading = new LinearLayout(activity);
		loading.setOrientation(LinearLayout.VERTICAL);
		loading.setGravity(Gravity.CENTER);
		loading.setPadding(0, 48, 0, 48);

		ProgressBar spinner = new ProgressBar(activity);
		LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		spLp.setMargins(0, 0, 0, 16);
		spinner.setLayoutParams(spLp);

		TextView text = new TextView(activity);
		text.setText("Loading...");
		text.setTextColor(Color.WHITE);
		text.setTextSize(14);
		text.setGravity(Gravity.CENTER);

		loading.addView(spinner);
		loading.addView(text);
		contentContainer.addView(loading);
	}

	private void showErrorInDialog( final String message) {
		dialogTitle.setText("Error");
		btnBack.setVisibility(View.VISIBLE);

		View errorView = activity.getLayoutInflater().inflate(R.layout.dialog_error_message, contentContainer, false);
		TextView tv = errorView.findViewById(R.id.error_message);
		tv.setText(message);

		contentContainer.removeAllViews();
		contentContainer.addView(errorView);
	}

	private static View findView(Dialog dialog, Activity activity, String name) {
		return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	// ─── Public API ──────────────────────────────────────────────────────────────

	public void createPlayer() {
		// Resets the state of the previous session: fit mode, selected tracks and the closing
		// flag.
		modescreen = DISPLAY_MODE_DEFAULT;
		activeSubtitle = 0;
		activeAudio = 0;
		isClosing = false;
		Plugin.applyPlayerOrientation(activity, fullscreen);
		// The UI comes first so playerRoot and unifiedPlayerView exist when initDualPlayer creates
		// the controller.
		if (vodPlayer) {
			try {
				createVodDialog();
				LayoutProvider.setupBar(playerRoot, activity, config.getController(), isVodPlayer(), false);
				requestVodControllerDefaultFocus();
				initDualPlayer(config.getUri());
			} catch (Exception e) {
				// Any failure while building the UI or starting the controller ends in a generic
				// banner.
				showToast(ERROR_PLAY);
			}
		} else {
			try {
				createDialog();
				initDualPlayer(config.getUri());
			} catch (Exception e) {
				showToast(ERROR_PLAY);
			}
		}
		// The media session and metadata are set up whichever branch ran and even after a failure.
		createMediaSession(activity);
		updateMetadata();
	}

	public void createVodDialog() {
		Plugin.applyPlayerOrientation(activity, fullscreen);
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// Not cancelable, so the back key reaches the key listener set for TV instead of silently
		// closing the dialog.
		dialog.setCancelable(false);
		// Sur TV le dialog doit recevoir le focus (D-pad) ; ailleurs il ne le prend pas.
		if (isAndoirdTV()) {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} else {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.x = 0;
		lp.y = 0;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);

		// Inflates the same layout as the live player, so both modes share view ids.
		playerRoot = activity.getLayoutInflater().inflate(R.layout.activity_main, null, false);
		dialog.setContentView(playerRoot);
		try {
			// Set again after setContentView so the window fills the screen even if the content
			// changed its size.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} catch (Throwable ignored) {}

		seekBar = playerRoot.findViewById(R.id.seekbar_progress);
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags are handled: the labels show the target position and no seek
					// happens yet. Example: a 3,600,000 ms video with max 1000 at progress 250
					// shows 900,000 ms, i.e. 15:00.
					if (fromUser && dualPlayer != null) {
						long durationMs = dualPlayer.getDurationMs();
						if (durationMs > 0L) {
							long position = durationMs * progress / bar.getMax();
							LayoutProvider.setupProgressBarVod(playerRoot, activity, dualPlayer.getDurationMs(), position);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
					// Toggles playback when a drag starts, pausing a playing video; the seek
					// happens when the drag ends.
					isUserSeeking = true;
					playPause();
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					// Seeks and plays only once the duration is known; isUserSeeking is cleared in
					// every case.
					if (dualPlayer != null) {
						long durationMs = dualPlayer.getDurationMs();
						if (durationMs > 0L) {
							long position = durationMs * bar.getProgress() / bar.getMax();
							dualPlayer.seekTo(position);
							dualPlayer.play();
						}
					}
					isUserSeeking = false;
				}
			});
		}

		unifiedPlayerView = playerRoot.findViewById(R.id.unified_view);
		View touchOverlay = playerRoot.findViewById(R.id.player_touch_overlay);
		dialog.show();

		// In VOD a double tap does nothing, and a confirmed single tap shows or hides the
		// controls.
		final GestureDetector gesture = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onDoubleTap(MotionEvent e) { return true; }
			@Override public boolean onDown(MotionEvent e) { return true; }
			@Override public boolean onSingleTapConfirmed(MotionEvent e) {
				toggleController();
				return true;
			}
		});
		if (touchOverlay != null) {
			touchOverlay.setOnTouchListener((v, event) -> consumeVodDetectorTouch(gesture, v, event));
		}

		((LinearLayout) playerRoot.findViewById(R.id.aspect_layout)).setOnClickListener(this::onAspectFromVod);
		((ImageButton) playerRoot.findViewById(R.id.btn_back)).setOnClickListener(this::closeFromVod);
		((ImageButton) playerRoot.findViewById(R.id.play_pause)).setOnClickListener(this::playPauseFromVod);
		((ImageButton) playerRoot.findViewById(R.id.fastforward)).setOnClickListener(this::fastForwardFromVod);
		((ImageButton) playerRoot.findViewById(R.id.rewind)).setOnClickListener(this::rewindFromVod);

		LinearLayout subtitlesLayout = playerRoot.findViewById(R.id.subtitles_layout);
		LinearLayout audioLayout = playerRoot.findViewById(R.id.audio_layout);
		subtitlesLayout.setOnClickListener(this::onSubtitlesFromVod);
		audioLayout.setOnClickListener(this::onAudioFromVod);

		View pipButton = playerRoot.findViewById(R.id.btn_pip);
		if (pipButton != null) {
			pipButton.setOnClickListener(this::enterPipFromVod);
		}

		LinearLayout styleLayout = playerRoot.findViewById(R.id.subtitle_style_layout);
		if (styleLayout != null) {
			styleLayout.setOnClickListener(this::onSubtitleStyleFromVod);
			updateSubtitleStyleLabel();
		}

		LinearLayout openSubsLayout = playerRoot.findViewById(R.id.opensubtitles_layout);
		if (openSubsLayout != null) {
			openSubsLayout.setOnClickListener(this::onOpenSubsFromVod);
		}

		// Cast is wired first, then the play icon is set to its paused state, D-pad navigation is
		// prepared and the controls are shown.
		setupCastButton();
		LayoutProvider.hidePlayPause(playerRoot, activity, true);
		setupVodTvDpadNavigation();
		showController();
	}

	public void enterPictureInPicture() {
		// Android TV ne supporte pas le PiP
		if (isAndoirdTV()) {
			return;
		}
		try {
			// Cache les contrôles pendant le PiP.
			hideController(false);

			// The window is always requested in 16:9, whatever the video's own ratio; exceptions
			// from devices without PiP are swallowed.
			Rational aspectRatio = new Rational(16, 9);
			PictureInPictureParams params = new PictureInPictureParams.Builder()
				.setAspectRatio(aspectRatio)
				.build();
			activity.enterPictureInPictureMode(params);
		} catch (Exception e) {
			// PiP non supporté sur cet appareil
		}
	}

	/** Appelé depuis le cycle de vie du Plugin : met en pause (ou arrête un direct VLC). */
	public void onPause() {
		try {
			// Pendant un PiP, l'activité est en pause système mais on NE stop pas le player.
			if (isInPipMode) return;
			if (dualPlayer == null) return;

			// A VLC live stream is stopped, not paused, so onResume can reload it at the live edge
			// instead of resuming stale data.
			if (estVlcEnDirect()) {
				dualPlayer.stop();
			}
			else {
				if (dualPlayer.isPlaying()) {
					dualPlayer.pause();
					// Marks only a pause made here, so onResume leaves alone a video the user had
					// paused.
					pausedByLifecycle = true;
				}
			}
			if (castHelper != null) castHelper.onPause();
		} catch (Exception ignored) {}
	}

	/**
	 * Called from Plugin lifecycle hooks. Restores playback after activity resume, unless the user
	 * had paused it or the resume prompt holds it.
	 */
	public void onResume() {
		try {
			if (dualPlayer == null) return;
			// A VLC live stream reloads the last URL to jump back to live; other sources resume
			// only what onPause paused.
			if (estVlcEnDirect()) {
				// Direct VLC : relancer la dernière URL pour reprendre en direct.
				if (derniereUrlLue != null) {
					dualPlayer.stopAndPlay(derniereUrlLue);
				} else {
					dualPlayer.play();
				}
			}
			else {
				// Resumes only what onPause paused; the flag is cleared on each resume in any
				// case.
				if (pausedByLifecycle && !dualPlayer.isPlaying()) {
					dualPlayer.play();
				}
				pausedByLifecycle = false;
			}
			if (castHelper != null) castHelper.onResume();
		} catch (Exception ignored) {}
	}

	public void onPictureInPictureModeChanged(boolean isInPipMode) {
		// Stored before the playerRoot check, so onPause sees the PiP state even without views.
		this.isInPipMode = isInPipMode;
		if (playerRoot == null) return;
		if (isInPipMode) {
			hideController(false);
			LayoutProvider.showBufferingVisibility(playerRoot, activity, false, 0.0, false);
		} else if (fullscreen) {
			showController();
		}
	}

	/** Vrai si le lecteur LibVLC joue un direct (live). */
	private boolean estVlcEnDirect() {
		return dualPlayer != null && !isVodPlayer() && dualPlayer.getBackend() == DualPlayerController.Backend.VLC;
	}

	/** Explicitly pause playback (exposed via Plugin so JS can trigger it). */
	public void pause() {
		try {
			if (dualPlayer != null) {
				dualPlayer.pause();
			}
		} catch (Exception ignored) {}
	}

	public void stop() {
		try {
			if (dualPlayer != null) {
				dualPlayer.stop();
			}
		} catch (Exception ignored) {}
	}

	public void playPause() {
		if (dualPlayer == null) return;
		// In preview mode the button commits the scrub: seek to the preview clamped to
		// 0..duration, leave preview mode and play.
		if (isSeekPreviewMode) {
			// Fin du défilement : aller à la position prévisualisée puis reprendre.
			if (previewPositionMs >= 0L) {
				long durationMs = dualPlayer.getDurationMs();
				long target = previewPositionMs;
				if (durationMs > 0L && target > durationMs) target = durationMs;
				if (target < 0L) target = 0L;
				dualPlayer.seekTo(target);
			}
			isSeekPreviewMode = false;
			previewPositionMs = -1L;
			dualPlayer.play();
			LayoutProvider.hidePlayPause(playerRoot, activity, false);
			return;
		}
		// Outside preview mode this is a plain toggle, and the icon follows.
		if (dualPlayer.isPlaying()) {
			dualPlayer.pause();
			LayoutProvider.hidePlayPause(playerRoot, activity, true);
		} else {
			dualPlayer.play();
			LayoutProvider.hidePlayPause(playerRoot, activity, false);
		}
	}

	/**
	 * The first press pauses and enters preview mode at the current position; each press adds 30 s
	 * to the preview, capped at the duration. The real seek waits for playPause. Example: at 100
	 * s, three presses preview 190 s, or 180 s in a 180 s video.
	 */
	public void fastForward() {
		if (dualPlayer == null) return;
		long durationMs = dualPlayer.getDurationMs();
		// Live streams or any source whose duration is not yet known ignore the key.
		if (durationMs <= 0L) return;
		if (!isSeekPreviewMode) {
			isSeekPreviewMode = true;
			dualPlayer.pause();
			LayoutProvider.hidePlayPause(playerRoot, activity, true);
			previewPositionMs = dualPlayer.getPositionMs();
		}
		long target = (previewPositionMs < 0L ? dualPlayer.getPositionMs() : previewPositionMs) + 30000L;
		if (target > durationMs) target = durationMs;
		previewPositionMs = target;
		updateVodProgressPreview(target, durationMs);
	}

	/**
	 * Mirror of fastForward: 30 s back per press, floored at 0. Example: from 50 s, two presses
	 * preview 0 s.
	 */
	public void rewind() {
		if (dualPlayer == null) return;
		long durationMs = dualPlayer.getDurationMs();
		if (durationMs <= 0L) return;
		if (!isSeekPreviewMode) {
			isSeekPreviewMode = true;
			dualPlayer.pause();
			LayoutProvider.hidePlayPause(playerRoot, activity, true);
			previewPositionMs = dualPlayer.getPositionMs();
		}
		long target = (previewPositionMs < 0L ? dualPlayer.getPositionMs() : previewPositionMs) - 30000L;
		if (target < 0L) target = 0L;
		previewPositionMs = target;
		updateVodProgressPreview(target, durationMs);
	}

	private void updateVodProgressPreview(long positionMs, long durationMs) {
		if (playerRoot != null && activity != null) {
			LayoutProvider.setupProgressBarVod(playerRoot, activity, durationMs, positionMs);
		}
	}

	public void play_fullscreen(String uri, String protocol, String title) {
		// The new title is written into the shared controller JSON before setStream passes it to
		// the layout.
		JSONObject controller = config.getController();

		try {
			Plugin.applyPlayerOrientation(activity, fullscreen);
			Uri newUri = Uri.parse(uri);
			controller.put("streamTitle", title);
			// A player closed earlier has no playerRoot, so it is rebuilt here from the current
			// config.
			if(playerRoot == null){
				createPlayer();
			}
			setStream(newUri, controller);
			showController();
		} catch (JSONException ignored){
		}
	}

	public void close() {
		// Runs in this order: stop the trial, save the final position, restore orientation,
		// invalidate async work, reset VOD flags, stop Cast, clear episodes and the executor, then
		// tear down the views on the main thread.
		cancelTrialExpireTimer();

		// Sauvegarder la position avant fermeture (VOD)
		try {
			// Forced, so the last position bypasses the 8 s throttle; nothing is sent while the
			// resume decision is still pending.
			if (isVodPlayer() && dualPlayer != null && !rollBackVod) {
				publishCurrentVodPosition(dualPlayer.getPositionMs(), true);
			}
		} catch (Exception ignored) {}

		// Rétablit l'orientation de base de l'application.
		Plugin.applyBaseOrientation(activity);

		isClosing = true;

		// Invalide les opérations asynchrones encore en cours.
		streamToken.incrementAndGet();

		firstLoadVod = true;
		rollBackVod = true;
		// Makes a late click or cancel on the resume prompt a no-op.
		resumeDecisionHandled = true;

		try {
			if(castHelper != null){
				castHelper.onPause();
				castHelper = null;
			}
		}catch(Exception ignored){
		}
		
		try {
			
			if(listEpisodes != null && !listEpisodes.isEmpty()){
				listEpisodes.clear();
				titleEpisodes.clear();
				nextSerieValue = 0;
			}

			shutdownExecutorsIfIdle();
			Runnable closeTask = this::closeNow;
			// Inline on the main thread, otherwise posted; the views must be removed on the main
			// thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				closeTask.run();
			} else {
				runOnMainThread(closeTask);
			}
		} catch (Exception ignored) {
		}
	}

	/** Libère la MediaSession. */
	public void releaseMediaSession() {
		// Also nulled, so a Glide callback arriving after close finds no session and returns.
		if (mSession != null) {
			mSession.release();
			mSession = null;
		}
	}

	public void showController() {
		if (playerRoot == null) return;
		// Fullscreen shows the controls and restarts the hide timer. Out of fullscreen the
		// controls are always hidden, since the mini player has none.
		if(fullscreen) {
			boolean contolVisible = LayoutProvider.isControlPlayerVisible(playerRoot, activity);
			LayoutProvider.showControlPlayer(playerRoot, activity, isVodPlayer());
			_handlerMediaControl();
			// Focus is moved to the seek bar only when the controls were hidden before, so a
			// visible control keeps its focus.
			if (!contolVisible) requestVodControllerDefaultFocus();
		}else{
			LayoutProvider.hideControlPlayer(playerRoot, activity, isVodPlayer(), true);
		}
	}

	public void hideController(boolean cancelTask) {
		if (playerRoot == null) return;
		LayoutProvider.hideControlPlayer(playerRoot, activity, isVodPlayer(), cancelTask);
	}

	private void toggleController() {
		if (playerRoot == null) return;
		if (LayoutProvider.isControlPlayerVisible(playerRoot, activity)) {
			hideController(true);
		} else {
			showController();
		}
	}

	public void setController(JSONObject controller) {
		// No-op until the views exist; setStream calls it after building the player when needed.
		if (playerRoot != null) {
			LayoutProvider.setupController(playerRoot, activity, controller, isVodPlayer());
		}
	}

	public void showMenu() {
		ensureMenuDialog();
		showMainMenu();
		menuDialog.show();
	}

	public boolean menuDialogHasDisplayed() {
		if (menuDialog == null) return false;
		return menuDialog.isShowing();
	}

	private void onShowMainMenuButton(View v) {
		showMainMenu();
	}

	private void onDisplayModeSelected(int which) {
		// Rejects indexes outside the labels. live is read before applying, because a mini live
		// player keeps 16:9. Example: choosing 3 there shows "Display: Stretch to Fill (in
		// fullscreen)" while the picture stays 16:9 until fullscreen.
		if (which < 0 || which >= DISPLAY_MODE_LABELS.length) return;
		modescreen = which;
		boolean live = isLiveFloating();
		applyDisplayMode();
		// Toast de confirmation (info)
		try { showToast("Display: " + DISPLAY_MODE_LABELS[which] + (live ? " (in fullscreen)" : "")); }
		catch (Exception ignored) {}
	}
	
	private void closeNow() {
		// Main-thread teardown. Every dialog and popup that acts on the player goes first, then
		// every handler is cleared so no delayed callback reaches released objects.
		dismissPlayerBanner();
		try {
			if (resumePlaybackDialog != null) {
				resumePlaybackDialog.dismiss();
				resumePlaybackDialog = null;
			}
		} catch (Exception ignored) {}
		// Menus, the OpenSubtitles list and the track popup go with the player: their rows act on it.
		try {
			if (menuDialog != null) menuDialog.dismiss();
			if (trackPopup != null) trackPopup.dismiss();
		} catch (Exception ignored) {}
		dismissOpenSubsList();

		try { overlayHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
		try { mainHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
		try { longPressHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
		try { longPressEntreHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
		try { trialExpireHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
		try { tickHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
		try { mainExoMediaHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}

		runnableOverlay = null;
		pendingTracksRunnable = null;

		try {
			if (dualPlayer != null) {
				// stop() arrête la lecture, release() libère les ressources du backend.
				dualPlayer.stop();
				dualPlayer.release();
				dualPlayer = null;
			}
		} catch (Exception e) {
			Log.w(TAG, "dualPlayer release during close failed", e);
		}
		
		try {
			// The live container is removed from the decor view, or the black player area would
			// stay on screen.
			if (liveContainer != null) {
				// Détacher le container du DecorView avant de le mettre à null.
				ViewGroup parent = (ViewGroup) liveContainer.getParent();
				if (parent != null) {
					parent.removeView(liveContainer);
				}
				liveContainer = null;
			}
		} catch (Exception ignored) {}
		
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception ignored) {}
		// With playerRoot null, view helpers become no-ops and setStream or play_fullscreen
		// rebuild the player.
		playerRoot = null;

        releaseMediaSession();
	}

	private void updateMetadata() {
		// Title is always set; description and icon are skipped when their value is the text
		// "null", which optString yields for a JSON null.
		if (mSession == null) return;
		JSONObject controller = config.getController();
		String title = controller.optString("streamTitle", "");
		String image = controller.optString("streamImage", "");
		String epg = controller.optString("streamEpg", "");
		metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
		if (epg != null && !epg.equals("null")) {
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, epg);
		}
		if (image != null && !image.equals("null")) {
			metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, image);
		}
		metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
		metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "");
		// With an image, metadata is published only once Glide delivers the 500x500 bitmap; if the
		// load never succeeds, setMetadata is not called for this update.
		if (image != null && !image.equals("null") && !image.equals("")) {
			// Chargement asynchrone de la pochette (500x500), puis publication des métadonnées
			RequestManager requestManager = Glide.with(activity);
			Uri imageUri = Uri.parse(image);
			DrawableTypeRequest<Uri> requestBuilder = requestManager.load(imageUri);
			// A late result after close() finds the session released and is dropped.
			requestBuilder.asBitmap().into(new SimpleTarget<Bitmap>(500, 500) {
				@Override
				public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
					if (mSession == null) return;
					metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
					mSession.setMetadata(metadataBuilder.build());
				}
			});
		} else {
			// Without an image, metadata is published at once.
			mSession.setMetadata(metadataBuilder.build());
		}
	}

	/** Charge le flux courant dans Cast (position 0) après avoir mis le lecteur local en pause. */
	private void loadCastNow() {
		if (dualPlayer != null) dualPlayer.pause();
		String title = config.getController().optString("streamTitle", "");
		String logo  = config.getController().optString("streamImage", "");
		castHelper.loadMedia(config.getUri(), title, logo, 0L);
	}

	private void sendJavascriptEvent(final String eventName) {
		// Fires a plain document event without data through the Cordova core plugin.
		if (webView != null) ((CoreAndroid) webView.getPluginManager().getPlugin(CoreAndroid.PLUGIN_NAME)).fireJavascriptEvent(eventName);
	}

	private void sendJavascriptEvent(final String eventName, final JSONObject data) {
		if (webView != null && data != null) {
			// The event name is quoted as a JS string and the detail is the JSON text. Example:
			// document.dispatchEvent(new CustomEvent("vodpositionchanged",{detail:{...}})). Null
			// data sends nothing.
			final String js = "document.dispatchEvent(new CustomEvent("
				+ JSONObject.quote(eventName)
				+ ",{detail:" + data.toString() + "}));";
			runOnMainThread(() -> evaluateJavascriptNow(js));
		}
	}

	private void evaluateJavascriptNow(String js) {
		try {
			if (webView != null) {
				webView.getEngine().evaluateJavascript(js, null);
			}
		} catch (Exception ignored) {}
	}

	private void publishCurrentVodPosition(long positionMs) {
		publishCurrentVodPosition(positionMs, false);
	}

	//   Throttle  : 1 envoi max toutes les 8 s, sauf force=true
	//   rollBackVod==true → rien n'est transmis
	private void publishCurrentVodPosition(long positionMs, boolean force) {
		// Nothing is sent for live streams, negative positions, or before the resume choice is
		// settled.
		if (positionMs < 0 || !isVodPlayer() || rollBackVod) return;

		long now = SystemClock.elapsedRealtime();
		// Example: last send at 100,000 ms; a call at 108,000 is skipped because the difference is
		// not above 8000, and one at 108,001 is sent.
		if (!force && now - lastVodSaveMs <= 8000) return;
		lastVodSaveMs = now;

		try {
			JSONObject data = new JSONObject();
			data.put("streamId", config.getStreamId());
			data.put("episode", config.getEpisode());
			data.put("season", config.getSeason());
			data.put("title", config.getTitle());
			data.put("positionMs", Math.max(0L, positionMs));
			data.put("durationMs", dualPlayer != null ? Math.max(0L, dualPlayer.getDurationMs()) : 0L);
			sendJavascriptEvent("vodpositionchanged", data);
		} catch (Exception ignored) {}
	}

	private void gotoLastPosition() {
		// Runs from onPrepared and acts only while the resume decision is pending; an open prompt
		// means the decision is already in progress.
		if (dualPlayer == null || !isVodPlayer() || !rollBackVod) return;
		if (resumePlaybackDialog != null && resumePlaybackDialog.isShowing()) return;
		long startPositionMs = config.getStartPositionMs();
		if (startPositionMs > 0L) {
			showResumePlaybackDialog(startPositionMs);
			return;
		}
		// With no saved start position, the decision is settled at once and position publishing
		// begins.
		rollBackVod = false;
	}

	private void showResumePlaybackDialog(final long positionMs) {
		// If the player or activity is going away, no prompt is shown and the decision counts as
		// settled.
		if (activity == null || activity.isFinishing() || activity.isDestroyed() || isClosing) {
			rollBackVod = false;
			return;
		}
		try {
			// Playback waits paused until the user chooses.
			dualPlayer.pause();
		} catch (Exception ignored) {}
		resumeDecisionHandled = false;
		final Dialog resumeDialog = new Dialog(activity);
		resumePlaybackDialog = resumeDialog;
		resumeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		resumeDialog.setContentView(R.layout.dialog_resume_playback);
		resumeDialog.setCancelable(true);
		resumeDialog.setCanceledOnTouchOutside(false);
		TextView positionView = resumeDialog.findViewById(R.id.resume_position);
		final Button cancelButton = resumeDialog.findViewById(R.id.resume_cancel);
		final Button confirmButton = resumeDialog.findViewById(R.id.resume_confirm);
		positionView.setText(activity.getString(R.string.resume_saved_at, formatPlaybackPosition(positionMs)));
		cancelButton.setOnClickListener(v -> completeResumeDecision(resumeDialog, false, positionMs));
		confirmButton.setOnClickListener(v -> completeResumeDecision(resumeDialog, true, positionMs));
		// Back or any other cancel restarts from the beginning, like the cancel button.
		resumeDialog.setOnCancelListener(d -> completeResumeDecision(resumeDialog, false, positionMs));
		resumeDialog.setOnDismissListener(d -> {
			// Clears the field only when it still refers to this dialog, so a newer prompt keeps
			// its reference.
			if (resumePlaybackDialog == resumeDialog) {
				resumePlaybackDialog = null;
			}
		});
		resumeDialog.setOnKeyListener((d, keyCode, event) -> handleResumeDialogKey(cancelButton, confirmButton, resumeDialog, keyCode, event));
		Window window = resumeDialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.dimAmount = 0.78f;
			window.setAttributes(attributes);
		}
		resumeDialog.show();
		if (window != null) {
			// Width is set after show: the smaller of 88% of the screen width and 560 dp. Example:
			// a 1080 px wide screen at density 2.625 gives min(950, 1470) = 950 px.
			int maxWidth = Math.round(activity.getResources().getDisplayMetrics().density * 560f);
			window.setLayout(Math.min(Math.round(getScreenWidth(activity) * 0.88f), maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Resume is focused first, so a plain select press resumes at the saved position.
		confirmButton.requestFocus();
	}

	// Navigation D-pad entre "Annuler" (gauche) et "Reprendre" (droite), validation sur le bouton focalisé.
	private static boolean handleResumeDialogKey(Button cancelButton, Button confirmButton, Dialog dialog, int keyCode, KeyEvent event) {
		// Only key-down events are handled; other keys, such as back, fall through to the dialog
		// and cancel it.
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			cancelButton.requestFocus();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			confirmButton.requestFocus();
			return true;
		}
		if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
				&& keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_BUTTON_A) {
			return false;
		}
		// Select clicks cancel only when it has focus, and resume in every other case.
		if (dialog.getCurrentFocus() == cancelButton) {
			cancelButton.performClick();
		} else {
			confirmButton.performClick();
		}
		return true;
	}

	private void completeResumeDecision(Dialog resumeDialog, boolean resume, long positionMs) {
		// Runs once per prompt even though clicks, cancel and dismiss can each call it.
		if (resumeDecisionHandled) return;
		resumeDecisionHandled = true;
		// Settles the decision, so position publishing starts from here.
		rollBackVod = false;
		if (!isClosing && dualPlayer != null) {
			try {
				// Resume seeks to the saved position and cancel to 0; both then play unless the
				// player is closing.
				dualPlayer.seekTo(resume ? positionMs : 0L);
				dualPlayer.play();
			} catch (Exception ignored) {}
		}
		try {
			if (resumeDialog.isShowing()) {
				resumeDialog.dismiss();
			}
		} catch (Exception ignored) {}
	}

	private String formatPlaybackPosition(long positionMs) {
		// Example: 3,725,000 ms gives 3725 s and "1:02:05"; 65,000 ms gives "01:05". Negative
		// input shows "00:00".
		long totalSeconds = Math.max(0L, positionMs / 1000L);
		long hours = totalSeconds / 3600L;
		long minutes = totalSeconds % 3600L / 60L;
		long seconds = totalSeconds % 60L;
		if (hours > 0L) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	private void createDialog() {

		// Orientation seule : l'entrée en plein écran amorce la lecture et le rendu vidéo
		Plugin.applyPlayerOrientation(activity, fullscreen);

		// ── Layout params selon fullscreen/mini lecteur ─────────────────────────
		double pourcent = getScreenHeight(activity);
		double lastPourcent = 0.391;
		int lastPourcentInt = 44;
		// Heights above 820 up to 920 use ratio 0.388 and margin 40; heights of 820 or less use
		// 0.385 and 40.
		if(pourcent <= 920 && pourcent > 820) { lastPourcent = 0.388; lastPourcentInt = 40; }
		else if(pourcent <= 820) { lastPourcent = 0.385; lastPourcentInt = 40; }

		FrameLayout.LayoutParams lp;
		if (fullscreen) {
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			// Config values greater than 0 override each default. Example: a 1920x1080 screen with
			// no overrides gives left 44, top (int)(1080 * 0.15) + 28 = 190, width 750 and height
			// 421.
			int mlp = (config.getPositionLeftPlayer() > 0 ? config.getPositionLeftPlayer() : lastPourcentInt);
			int mtp = (config.getPositionTopPlayer() > 0 ? config.getPositionTopPlayer() : (int) (pourcent * (pourcent < 720 ? 0.24 : (pourcent <= 899 ? 0.228 : (pourcent <= 1079 ? 0.18 : (pourcent == 1080 ? 0.15 : 0.115))))) + 28);
			int widh = (config.getWidthPlayer() > 0 ? config.getWidthPlayer() : (int) (getScreenWidth(activity) * lastPourcent));
			int hth  = (config.getHieghtPlayer() > 0 ? config.getHieghtPlayer() : (int) (getScreenHeight(activity) * 0.39));
			lp = new FrameLayout.LayoutParams(widh, hth);
			lp.gravity    = Gravity.START | Gravity.TOP;
			lp.leftMargin = mlp;
			lp.topMargin  = mtp;
		}
		
		// Black behind the video so letterboxed areas are not see-through.
		liveContainer = new FrameLayout(activity);
		liveContainer.setBackgroundColor(0xFF000000);
		playerRoot = activity.getLayoutInflater().inflate(R.layout.activity_main, liveContainer, false);
		liveContainer.addView(playerRoot);
		((ViewGroup) activity.getWindow().getDecorView()).addView(liveContainer, lp);

		
		unifiedPlayerView   = playerRoot.findViewById(R.id.unified_view);
		frameLayoutMain = playerRoot.findViewById(R.id.layout_main);
		relativeLayoutMain = playerRoot.findViewById(R.id.layout_main_video);
		View touchOverlay = playerRoot.findViewById(R.id.player_touch_overlay);
		// ─── Double-tap live → bascule fullscreen, single-tap → contrôles ──────────────
		final GestureDetector gesture = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) { return true; }
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (!isVodPlayer()) {
					toggleFullscreen();
					if (isFullscreen()) sendJavascriptEvent("refreshFullscreenYes");
					else sendJavascriptEvent("refreshFullscreenNo");
				}
				return true;
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				toggleController();
				return true;
			}
		});

		if (touchOverlay != null) touchOverlay.setOnTouchListener((v, event) -> consumeVodDetectorTouch(gesture, v, event));

		LayoutProvider.setupBar(playerRoot, activity, config.getController(), isVodPlayer(), isVlcPlayer());

		// The live player starts with its controls hidden.
		hideController(false);

		// ─── Listeners clic des boutons ──────────────────────────────
		((ImageButton) playerRoot.findViewById(R.id.btn_back))
			.setOnClickListener(this::toggleFullscreenFromButton);

		((LinearLayout) playerRoot.findViewById(R.id.aspect_layout))
			.setOnClickListener(this::showAspectFromButton);

		LinearLayout subtitlesLayout = playerRoot.findViewById(R.id.subtitles_layout);
		LinearLayout audioLayout     = playerRoot.findViewById(R.id.audio_layout);

		// On live the track buttons open the compact popups directly rather than the VOD handlers
		// that remember focus.
		subtitlesLayout.setOnClickListener(this::showSubtitlesFromButton);
		audioLayout.setOnClickListener(this::showAudioFromButton);

		View pipButtonCtrl = playerRoot.findViewById(R.id.btn_pip);
		if (pipButtonCtrl != null) {
			pipButtonCtrl.setOnClickListener(this::enterPipFromButton);
		}

		// Panneau Subtitle Style
		LinearLayout ssl_ctrl = playerRoot.findViewById(R.id.subtitle_style_layout);
		if (ssl_ctrl != null) {
			ssl_ctrl.setOnClickListener(this::showSubtitleStyleFromButton);
			updateSubtitleStyleLabel(); // afficher le label courant
		}

		// ── Bouton Cast (live) ───────────────────────────────────────────────
		setupCastButton();
	}

	/**
	 * Same defaults as the mini branch of createDialog, used when a live player leaves fullscreen.
	 * Example: height 800 gives ratio 0.385, left 40 and top (int)(800 * 0.228) + 28 = 210.
	 */
	private FrameLayout.LayoutParams _buildMiniFrameParams() {
		double height = getScreenHeight(activity);
		int defaultLeft = 40;
		double widthRatio;
		if (height <= 920.0 && height > 820.0) {
			widthRatio = 0.388;
		} else if (height <= 820.0) {
			widthRatio = 0.385;
		} else {
			widthRatio = 0.391;
			defaultLeft = 44;
		}
		int left = config.getPositionLeftPlayer() > 0 ? config.getPositionLeftPlayer() : defaultLeft;
		int top = config.getPositionTopPlayer() > 0 ? config.getPositionTopPlayer()
				: (int) (height * (height < 720.0 ? 0.24 : height <= 899.0 ? 0.228 : height <= 1079.0 ? 0.18 : height == 1080.0 ? 0.15 : 0.115))
				+ 28;
		int width = config.getWidthPlayer() > 0 ? config.getWidthPlayer() : (int) (getScreenWidth(activity) * widthRatio);
		int heightPx = config.getHieghtPlayer() > 0 ? config.getHieghtPlayer() : (int) (getScreenHeight(activity) * 0.39);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, heightPx);
		params.gravity = Gravity.START | Gravity.TOP;
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}

	/**
	 * Same defaults for the VOD dialog's window, written into x, y, width and height with TOP|LEFT
	 * gravity. Example: height 700 gives y = (int)(700 * 0.24) + 28 = 196 and x = 40.
	 */
	private void _setMiniLayoutParams(WindowManager.LayoutParams params) {
		double height = getScreenHeight(activity);
		int defaultLeft = 40;
		double widthRatio;
		if (height <= 920.0 && height > 820.0) {
			widthRatio = 0.388;
		} else if (height <= 820.0) {
			widthRatio = 0.385;
		} else {
			widthRatio = 0.391;
			defaultLeft = 44;
		}
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = config.getPositionLeftPlayer() > 0 ? config.getPositionLeftPlayer() : defaultLeft;
		if (config.getPositionTopPlayer() > 0) {
			params.y = config.getPositionTopPlayer();
		} else if (height < 720.0) {
			params.y = (int) (height * 0.24) + 28;
		} else if (height <= 899.0) {
			params.y = (int) (height * 0.228) + 28;
		} else if (height <= 1079.0) {
			params.y = (int) (height * 0.18) + 28;
		} else if (height == 1080.0) {
			params.y = (int) (height * 0.15) + 28;
		} else {
			params.y = (int) (height * 0.115) + 28;
		}
		params.height = config.getHieghtPlayer() > 0 ? config.getHieghtPlayer()
				: (int) (getScreenHeight(activity) * 0.39);
		params.width = config.getWidthPlayer() > 0 ? config.getWidthPlayer() : (int) (getScreenWidth(activity) * widthRatio);
	}

	/**
	 * A new CastHelper is made on each call, so it must be called once per built layout, as both
	 * dialog builders do.
	 */
	private void setupCastButton() {
		// Cast non proposé sur Android TV
		if (isAndoirdTV()) return;

		if (playerRoot == null) return;
		ImageButton btnCast = playerRoot.findViewById(R.id.btn_cast);
		if (btnCast == null) return; // layout sans bouton cast

		castHelper = new CastHelper(activity, this::showToast);
		// Devices without Cast lose the button entirely.
		if (!castHelper.isAvailable()) {
			// Cast indisponible sur cet appareil — masquer le bouton
			btnCast.setVisibility(View.GONE);
			return;
		}
		castHelper.setCastButton(btnCast);
		castHelper.setCallback(new CastHelper.Callback() {
			@Override
			public void onCastConnected() {
				// Casting starts at the local position, and the local player is paused so only one
				// device plays.
				long position = dualPlayer != null ? dualPlayer.getPositionMs() : 0L;
				// Couper le player local avant de caster
				if (dualPlayer != null) dualPlayer.pause();
				String title = config.getController().optString("streamTitle", "");
				String logo  = config.getController().optString("streamImage", "");
				castHelper.loadMedia(config.getUri(), title, logo, position);
			}
			@Override
			public void onCastDisconnected() {
				// Reprendre la lecture locale
				if (dualPlayer != null) dualPlayer.play();
			}
		});
		// onResume is called at once so the helper starts tracking sessions before any click.
		castHelper.onResume();
		btnCast.setOnClickListener(this::toggleCastFromButton);
		// Si une session Cast est déjà connectée, y charger le flux courant
		if (castHelper.isConnected()) {
			mainHandler.postDelayed(this::loadCastNow, 500);
		}

	}

	/**
	 * Switches between fullscreen and the mini layout: the VOD dialog's window or the live
	 * container is resized. fullscreen changes only after the resize, and the fit mode and
	 * controls are reapplied after it. Without the needed view, nothing changes.
	 */
	public void toggleFullscreen() {
		masquerMessage();
		boolean toFullscreen = !fullscreen;
		
		if (vodPlayer) {
			// ── Mode VOD via Dialog ─────────────────────────────────────────
			if (dialog == null) return;
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

			// Entering: orientation changes before the resize, so the window is sized for the new
			// orientation.
			if (toFullscreen) {
				// Orientation EN PREMIER, avant de redimensionner le Dialog
				Plugin.applyPlayerOrientation(activity, true);
				lp.x = 0; lp.y = 0;
				lp.gravity = Gravity.CENTER;
				lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				dialog.getWindow().setAttributes(lp);
				notifyPlayerSurfaceResized();
				hideController(false);
            } else {
                // Leaving: controls hide first, then orientation, then the mini size.
                hideController(false);
				Plugin.applyPlayerOrientation(activity, false);
				_setMiniLayoutParams(lp);
				dialog.getWindow().setAttributes(lp);
				notifyPlayerSurfaceResized();
				// Retire l'écouteur tactile de la WebView
				webView.getView().setOnTouchListener(null);
			}
			fullscreen = toFullscreen;
			applyDisplayMode();
			showController();
		} else {
			// ── Mode Live via liveContainer ─────────────────────────────
			if (liveContainer == null) return;

			if (toFullscreen) {
				// Orientation EN PREMIER (cf. bloc du dialog VOD ci-dessus)
				Plugin.applyPlayerOrientation(activity, true);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				liveContainer.setLayoutParams(lp);
				notifyPlayerSurfaceResized();
				hideController(false);
			} else {
                hideController(false);
				Plugin.applyPlayerOrientation(activity, false);
				FrameLayout.LayoutParams lp = _buildMiniFrameParams();
				liveContainer.setLayoutParams(lp);
				notifyPlayerSurfaceResized();
				webView.getView().setOnTouchListener(null);
			}
			fullscreen = toFullscreen;
			applyDisplayMode();
			showController();
		}
	}

	/** Demande au player de recalculer la surface vidéo après le prochain passage de layout
	 *  (toggle FS, rotation). */
	private void notifyPlayerSurfaceResized() {
		// The live container is used when present, else the dialog's decor view; the refresh is
		// posted so it runs after the layout pass that the new size triggers.
		if (dualPlayer == null) return;
		View anchor = (liveContainer != null)
			? liveContainer
			: (dialog != null ? dialog.getWindow().getDecorView() : null);
		if (anchor == null) return;
		anchor.post(this::refreshVideoSurfaceNow);
	}

	private void refreshVideoSurfaceNow() {
		if (dualPlayer != null) {
			dualPlayer.refreshVideoSurface();
		}
	}

	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// newConfig is not read; the work only needs to run on the main thread.
		runOnMainThread(this::applyConfigurationChange);
	}

	/** Réapplique le layout du Dialog VOD après un changement de configuration (rotation). */
	private void applyConfigurationChange() {
		// Dialog VOD : remis en MATCH_PARENT pour suivre la rotation.
		try {
			if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
				dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			}
		} catch (Exception ignored) {}
	
		// Plein écran : recalage de la surface à chaque rotation.
		if (fullscreen) {
			try { notifyPlayerSurfaceResized(); } catch (Exception ignored) {}
		}
	}

	/** Stocke les listes d'épisodes si le streamToken n'a pas bougé depuis le lancement de la tâche */
	private void storeEpisodeLists(int token, ArrayList<String> items, ArrayList<String> titles, int nextValue) {
		// A stale token means a newer stream or close happened, so these lists would belong to
		// another title. Null lists leave the old ones unchanged.
		if (token != streamToken.get()) return;
		if (items != null) { listEpisodes.clear(); listEpisodes.addAll(items); }
		if (titles != null) { titleEpisodes.clear(); titleEpisodes.addAll(titles); }
		nextSerieValue = nextValue;
	}

	private void prepareEpisodeListFrom() {
		// Bumps streamToken, so stream work queued before this call is dropped as well.
		final int token = streamToken.incrementAndGet();
		runOnIoThread(() -> loadEpisodeLists(token));
	}

	private void loadEpisodeLists(final int token) {
		final ArrayList<String> episodes = new ArrayList<>(), titles = new ArrayList<>();
		int value = 0;
		try {
			final JSONArray items = config.getItems(), itemsTitle = config.getItemsTitle();
			// Episodes load only when a season is set and is not the text "false".
			if (items != null && items.length() > 0 && config.getSeason() != null && !"false".equals(config.getSeason())) {
				final Uri baseUri = config.getUri();
				final String currentUrl = baseUri.getPath();
				for (int i = 0; i < items.length(); i ++) {
					final String url = items.getString(i);
					episodes.add(url);
					// The current episode is the last item whose URL contains the current URI's
					// path. Example: path "/s/ep3.mkv" and items ".../ep1.mkv" and ".../ep3.mkv"
					// give 1.
					if (url != null && currentUrl != null && url.contains(currentUrl)) value = i;
				}
			}
			if (itemsTitle != null && itemsTitle.length() > 0 && config.getSeason() != null && !"false".equals(config.getSeason())) {
				for (int i = 0; i < itemsTitle.length(); i ++) {
					titles.add(itemsTitle.getString(i));
				}
			}
		} catch (Exception ignored) {}
		final int finalValue = value;
		runOnMainThread(() -> storeEpisodeLists(token, episodes, titles, finalValue));
	}

	private void stopAndPlayNextEpisode() {
		// Only a VOD with an episode list plays on; after the last episode playback simply ends.
		if (!isVodPlayer() || dualPlayer == null) return;
		if (listEpisodes == null || listEpisodes.isEmpty()) return;
		final int next = nextSerieValue + 1;
		if (next < 0 || next >= listEpisodes.size()) return;
		// A fresh token, so this next episode is dropped if another stream or close comes before
		// it resolves.
		final int token = streamToken.incrementAndGet();
		runOnIoThread(() -> resolveNextEpisodeStream(next, token));
	}

	public void setStream(Uri url, JSONObject controller){
		// Builds the player when needed; createPlayer already starts the configured URI.
		if(playerRoot == null){
			createPlayer();
		}

		masquerMessage();
		
		setController(controller);

		String streamUri = url != null ? url.toString() : null;

		// A null URL only refreshes the controls and plays nothing.
		if (streamUri == null) {
			showController();
			return;
		}

		// Générer un nouveau token pour invalider les opérations en cours du stream précédent
		final int token = streamToken.incrementAndGet();

		// Without a controller this URL is not played; setStream does not retry later.
		if(dualPlayer == null){
			showController();
			return;
		}

		runOnIoThread(() -> resolveAndApplyStream(streamUri, token));
		showController();
	}

	/** Sur le thread I/O : résout l'URL (proxyDns), la normalise puis la lance sur le thread principal. */
	private void resolveAndApplyStream(String streamUri, int token) {
		String resolved = resolveUrlWithProxy(streamUri);
		String playable;
		try {
			// A URL that cannot be cleaned up shows a banner and plays nothing.
			playable = sanitizeHttpUrlForPlayer(resolved);
		} catch (Exception e) {
			runOnMainThread(() -> showToast("Invalid URL for reading"));
			return;
		}
		runOnMainThread(() -> applyStreamNow(token, playable));
	}

	private void applyStreamNow(int token, String url) {
		// Drops the URL if a newer stream or a close has bumped the token since resolution
		// started.
		if (token != streamToken.get() || dualPlayer == null) return;
		currentStreamUrl = url;
		derniereUrlLue = url;
		dualPlayer.stopAndPlay(derniereUrlLue);
	}

	public void showLive(JSONObject options) {
		// Only the live mini player can be covered or uncovered this way.
		if (liveContainer == null) return;
		if (fullscreen) return;
		try {
			boolean hide = options.getBoolean("hide");
			ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			// hide=true brings to front the WebView's ancestor that sits directly in the decor
			// view, or the activity content as a fallback, covering the player; hide=false brings
			// the player forward.
			if (hide) {
				// Remonter la WebView (ou le contenu de l'activité) au premier plan du DecorView
				View view = webView != null ? webView.getView() : null;
				while (view != null && view.getParent() != decorView && view.getParent() instanceof View) {
					view = (View) view.getParent();
				}
				if (view != null && view.getParent() == decorView) {
					view.bringToFront();
				} else {
					View content = activity.findViewById(android.R.id.content);
					if (content != null) {
						content.bringToFront();
					}
				}
			} else {
				liveContainer.bringToFront();
			}
			// Layout and redraw are requested so the new z-order shows at once.
			decorView.requestLayout();
			decorView.invalidate();
		} catch (Throwable ignored) {}
	}

	private void toggleCastFromButton(View v)        { castHelper.toggleCast(); }

	private static void focusFirstOpenSubsNow(final LinearLayout inner) {
		if (inner.getChildCount() > 0) inner.getChildAt(0).requestFocus();
	}

	private void dismissOpenSubsList() {
		if (osDialog != null) {
			try { osDialog.dismiss(); } catch (Throwable ignored) {}
			osDialog = null;
		}
	}

	/** Affiche la liste des résultats OpenSubtitles dans le layout {@code dialog_opensubs}. */
	private void showOpenSubsList(List<JSONObject> items, String title, final OnItemSelectedListener listener) {
		dismissOpenSubsList();
		boolean tv = isAndoirdTV();
		Dialog listDialog = new Dialog(activity);
		listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		listDialog.setContentView(R.layout.dialog_opensubs);
		listDialog.setCancelable(true);
		if (listDialog.getWindow() != null) {
			listDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			WindowManager.LayoutParams lp = listDialog.getWindow().getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * (tv ? 0.7f : 0.92f));
			listDialog.getWindow().setAttributes(lp);
		}
		((TextView) listDialog.findViewById(R.id.os_dialog_title)).setText(title);
		View back = listDialog.findViewById(R.id.os_dialog_back);
		if (tv) {
			back.setVisibility(View.GONE);
		} else {
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(v -> dismissOpenSubsList());
		}
		final LinearLayout inner = listDialog.findViewById(R.id.os_dialog_items);
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.get(i);
			String language = item.optString("language", "");
			// Release name, else title, else "Subtitle"; a missing language shows "?".
			String release = item.optString("release", item.optString("title", "Subtitle"));
			int downloads = item.optInt("downloads", 0);
			View row = activity.getLayoutInflater().inflate(R.layout.os_sub_item, inner, false);
			TextView langView = row.findViewById(R.id.os_item_lang);
			TextView releaseView = row.findViewById(R.id.os_item_release);
			TextView downloadsView = row.findViewById(R.id.os_item_downloads);
			langView.setText(language.isEmpty() ? "?" : language.toUpperCase(Locale.US));
			releaseView.setText(release);
			downloadsView.setText(formatCount(downloads));
			final int position = i;
			// Each row closes the list before the listener runs.
			row.setOnClickListener(v -> selectOpenSubItem(listener, position, v));
			inner.addView(row);
		}
		osDialog = listDialog;
		listDialog.show();
		if (tv) {
			inner.post(() -> focusFirstOpenSubsNow(inner));
		}
	}

	/**
	 * Example: 999 gives "999", 1500 gives "1.5K", 2000 gives "2K" once ".0K" is removed, and
	 * 1,200,000 gives "1.2M".
	 */
	private String formatCount(int count) {
		if (count < 1000) {
			return String.valueOf(count);
		}
		if (count < 1000000) {
			return String.format(Locale.US, "%.1fK", count / 1000.0f).replace(".0K", "K");
		}
		return String.format(Locale.US, "%.1fM", count / 1E06f).replace(".0M", "M");
	}

	private void selectOpenSubItem(final OnItemSelectedListener l, final int position, View v) {
		dismissOpenSubsList();
		l.onItemSelected(position);
	}

	private void showOpenSubtitlesDirectly() {
		Configuration config = this.config;
		if (config == null) {
			showToast("OpenSubtitles unavailable");
			return;
		}
		final String base = config.getOsBaseUrl();
		final String deviceId = this.config.getOsDeviceId();
		final String lang = this.config.getOsLang();
		String osQuery = this.config.getOsQuery();
		// Query order: the configured query, then the current episode's title, then the config
		// title.
		final String query = osQuery != null && !osQuery.trim().isEmpty() ? osQuery.trim() : currentOpenSubtitlesQuery();
		final JSONObject meta = buildOsMeta();
		// A search can run without a query if the TMDB id holds at least one digit. Example:
		// "tt-123" keeps "123".
		boolean hasTmdbId = meta.optString("tmdbId", "").replaceAll("[^0-9]", "").length() > 0;
		if (base == null || base.isEmpty() || ((query == null || query.isEmpty()) && !hasTmdbId)) {
			showToast("OpenSubtitles unavailable");
			return;
		}
		final boolean isTv = isAndoirdTV();
		showToast("Searching subtitles\u2026");
		final Context ctx = activity.getApplicationContext();
		final String osUser = this.config.getOsUsername();
		final String osPass = this.config.getOsPassword();
		// Credentials decide whether the user account is tried before the service account.
		final boolean hasCreds = osUser != null && !osUser.isEmpty() && osPass != null && !osPass.isEmpty();
		runOnIoThread(() -> searchOpenSubtitles(hasCreds, ctx, base, deviceId, osUser, osPass, query, lang, meta, isTv));
	}

	/** Titre de l'épisode courant s'il existe, sinon le titre de la configuration. */
	private String currentOpenSubtitlesQuery() {
		try {
			if (titleEpisodes != null && nextSerieValue >= 0 && nextSerieValue < titleEpisodes.size()) {
				String title = titleEpisodes.get(nextSerieValue);
				if (title != null && !title.trim().isEmpty()) {
					return title.trim();
				}
			}
		} catch (Throwable ignored) {}
		String title = config != null ? config.getTitle() : "";
		return title != null ? title.trim() : "";
	}

	/**
	 * Season and episode are left out when null or the text "false", so films send neither.
	 */
	private JSONObject buildOsMeta() {
		JSONObject meta = new JSONObject();
		try {
			if (config == null) return meta;
			meta.put("tmdbId", config.getOsTmdbId());
			meta.put("type", config.getOsType());
			meta.put("year", config.getOsYear());
			String season = config.getSeason();
			String episode = config.getEpisode();
			if (season != null && !"false".equals(season)) {
				meta.put("season", season);
			}
			if (episode != null && !"false".equals(episode)) {
				meta.put("episode", episode);
			}
		} catch (Throwable ignored) {}
		return meta;
	}

	/**
	 * Example: "Movie" gives "OpenSubtitles : Movie"; a blank query gives "OpenSubtitles".
	 */
	private String osHeading(String query) {
		String trimmed = query == null ? "" : query.trim();
		return trimmed.isEmpty() ? "OpenSubtitles" : "OpenSubtitles : ".concat(trimmed);
	}

	/**
	 * Runs on the I/O thread. The user account is tried first when credentials exist, and the
	 * service account is the fallback when that is absent or fails. The result goes to the main
	 * thread as one object with ok, and items or error.
	 */
	private void searchOpenSubtitles(
		final boolean hasCreds,
		final Context context,
		final String base,
		final String deviceId,
		final String osUser,
		final String osPass,
		final String query,
		final String osLang,
		final JSONObject meta,
		final boolean isTv
	) {
		JSONObject res = null;
		// 1) Compte utilisateur d'abord — UNIQUEMENT si identifiants fournis.
		if (hasCreds) {
			JSONObject session = new JSONObject();
			try {
				AuthService.configure(context, base, deviceId);
				String userJwt = null;
				if (AuthService.isSet(osUser) && AuthService.isSet(osPass)) {
					try {
						// A failed login leaves userJwt null, and the search is still sent without
						// it.
						userJwt = AuthService.login(osUser, osPass, false);
					} catch (Throwable t) {
						userJwt = null;
					}
				}
				StringBuilder path = new StringBuilder(AuthService.apiBaseUrl);
				path.append("subtitles?query=");
				path.append(URLEncoder.encode(query == null ? "" : query, "UTF-8"));
				// "all" sends no language filter on this path.
				if (AuthService.isSet(osLang) && !"all".equalsIgnoreCase(osLang)) {
					path.append("&languages=");
					path.append(URLEncoder.encode(osLang.toLowerCase(), "UTF-8"));
				}
				AuthService.appendMeta(path, meta);

				HttpResult upstream = AuthService.request("GET", path.toString(), null, userJwt);
				int code = upstream.statusCode;
				if (code >= 200 && code < 300) {
					JSONArray data = new JSONObject(upstream.body).optJSONArray("data");
					res = session.put("ok", true).put("items", AuthService.normalizeItems(data));
				} else {
					res = session.put("ok", false).put("error", "HTTP_" + code);
				}
			} catch (NotConfiguredException notConfigured) {
				res = AuthService.errorResult("NOT_CONFIGURED", session);
			} catch (Throwable t) {
				res = AuthService.errorResult("EXCEPTION", session);
			}
		}

		// 2) Repli sur le compte du service si la recherche utilisateur est absente ou a échoué.
		if (res == null || !res.optBoolean("ok", false)) {
			res = new JSONObject();
			try {
				String svcToken = AuthService.serviceToken(context, base, deviceId);
				if (svcToken == null || svcToken.isEmpty()) {
					res = res.put("ok", false).put("error", "UNAUTHENTICATED");
				} else {
					StringBuilder spath = new StringBuilder(base)
						.append("/api/v1/subtitles/search?query=")
						.append(URLEncoder.encode(query != null ? query : "", "UTF-8"));
					// Here any non-empty language is sent as given, including "all".
					if (osLang != null && !osLang.isEmpty())
						spath.append("&languages=").append(URLEncoder.encode(osLang, "UTF-8"));
					AuthService.appendServiceMeta(spath, meta);

					JSONObject svcRes = AuthService.serviceRequest(spath.toString(), deviceId, svcToken);
					int code = svcRes.optInt("status", 0);
					Object body = svcRes.opt("body");
					if (code >= 200 && code < 300 && body instanceof JSONObject) {
						JSONObject b = (JSONObject) body;
						JSONArray items = b.optJSONArray("items");
						// ok comes from the body's own flag, so a 2xx reply can still report
						// failure.
						res.put("ok", b.optBoolean("ok", false));
						res.put("items", items != null ? items : new JSONArray());
						if (b.has("error")) res.put("error", b.optString("error"));
					} else {
						String err = (body instanceof JSONObject)
						  ? ((JSONObject) body).optString("error", "HTTP_" + code)
						  : "HTTP_" + code;
						res = res.put("ok", false).put("error", err);
					}
				}
			} catch (Throwable t) {
				try {
					res = res.put("ok", false).put("error", "EXCEPTION");
				} catch (Throwable ignored) {}
			}
		}

		final JSONObject finalRes = res;
		runOnMainThread(() -> handleOpenSubtitlesNow(finalRes, base, deviceId, osLang, isTv, query));
	}

	private void handleOpenSubtitlesNow(JSONObject results, String base, String deviceId, String lang, boolean isTv, String query) {
		handleOpenSubtitlesResults(results, base, deviceId, lang, isTv, query);
	}

	private void handleOpenSubtitlesResults(JSONObject results, final String base, final String deviceId, final String lang, final boolean isTv, String query) {
		// Non-object entries are skipped. Example title: "OpenSubtitles : Movie  (12)".
		if (results != null && results.optBoolean("ok", false)) {
			JSONArray array = results.optJSONArray("items");
			final List<JSONObject> items = new ArrayList<>();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					if (item != null) {
						items.add(item);
					}
				}
			}
			if (items.isEmpty()) {
				showToast("No subtitles found");
				return;
			}
			showOpenSubsList(items, osHeading(query) + "  (" + items.size() + ")",
				which -> onOpenSubPicked(items, lang, base, deviceId, isTv, which));
			return;
		}
		// Any result without ok set, including a null result, ends here.
		showToast("Subtitle service unavailable");
	}

	private void onOpenSubPicked(List<JSONObject> items, String lang, String base, String deviceId, boolean isTv, int which) {
		if (which >= 0 && which < items.size()) {
			JSONObject item = items.get(which);
			// The item's language falls back to the configured language.
			applyOpenSubtitle(base, deviceId, item.optInt("fileId", 0), item.optString("language", lang), isTv);
		}
	}

	private void applyOpenSubtitle(final String base, final String deviceId, final int fileId, final String language, final boolean isTv) {
		// A missing or zero file id ends the flow without a message.
		if (fileId <= 0) return;
		final String osUser = (config != null) ? config.getOsUsername() : "";
		final String osPass = (config != null) ? config.getOsPassword() : "";
		// Downloads always need user credentials, even when the search used the service account.
		if (osUser == null || osUser.isEmpty() || osPass == null || osPass.isEmpty()) {
			showToast(openSubtitlesErrorMessage("NO_ACCOUNT", -1));
			return;
		}
		showToast("Downloading\u2026");
		final Context ctx = activity.getApplicationContext();
		final String safeLang = language != null ? language : "";
		runOnIoThread(() -> downloadSubtitle(ctx, base, deviceId, osUser, osPass, fileId, safeLang));
	}

	/**
	 * Runs on the I/O thread. Each known failure maps to an error code, and a non-empty content is
	 * written to the cache. The main thread then applies the file or shows the message for the
	 * code.
	 */
	private void downloadSubtitle(final Context context, final String base, final String deviceId, final String osUser, final String osPass, final int fileId, final String language) {
		JSONObject result = new JSONObject();
		JSONObject out;
		try {
			if (AuthService.isSet(osUser) && AuthService.isSet(osPass)) {
				AuthService.configure(context, base, deviceId);
				out = AuthService.download(false, osUser, fileId, osPass);
			} else {
				out = result.put("ok", false).put("error", "NO_ACCOUNT");
			}
		} catch (NoAccountException noAccount) {
			out = AuthService.errorResult("NO_ACCOUNT", result);
		} catch (BadCredentialsException badCreds) {
			out = AuthService.errorResult("BAD_CREDENTIALS", result);
		} catch (NotConfiguredException notConfigured) {
			out = AuthService.errorResult("NOT_CONFIGURED", result);
		} catch (Throwable t) { out = AuthService.errorResult("EXCEPTION", result); }

		// remaining defaults to -1, meaning unknown, so openSubtitlesErrorMessage does not treat
		// it as an empty quota.
		final boolean ok = out != null && out.optBoolean("ok", false);
		final String content = ok ? out.optString("content", "") : "";
		final String error = out != null ? out.optString("error", "") : "";
		final int remaining = out != null ? out.optInt("remaining", -1) : -1;

		final Uri uri = (content != null && !content.isEmpty()) ? writeSubtitleToCache(context, fileId, content) : null;
		final int remainingFinal = remaining;
		runOnMainThread(() -> applyChosenSubtitleNow(uri, error, remainingFinal, language));
	}

	/**
	 * Checks run in this order: NO_ACCOUNT, BAD_CREDENTIALS, then quota (code holds QUOTA or
	 * remaining is exactly 0), then UNAUTH, NOT_CONFIGURED and a generic text. Configured texts
	 * replace the three account and quota defaults. Example: "EXCEPTION" with -1 gives "Subtitle
	 * download failed"; "" with 0 gives the quota text.
	 */
	private String openSubtitlesErrorMessage(String error, int remaining) {
		String code = error == null ? "" : error.toUpperCase();
		String custom = "";
		if (code.contains("NO_ACCOUNT")) {
			if (config != null) custom = config.getOsMsgNeedAccount();
			return custom == null || custom.isEmpty() ? "Enter your OpenSubtitles credentials in Settings to download" : custom;
		}
		if (code.contains("BAD_CREDENTIALS")) {
			if (config != null) custom = config.getOsMsgBadCredentials();
			return custom == null || custom.isEmpty() ? "Incorrect OpenSubtitles credentials" : custom;
		}
		if (!code.contains("QUOTA") && remaining != 0) {
			if (code.contains("UNAUTH")) {
				return "Please sign in to download subtitles";
			}
			if (code.contains("NOT_CONFIGURED")) {
				return "Subtitle service not configured";
			}
			return "Subtitle download failed";
		}
		if (config != null) custom = config.getOsMsgQuotaExceeded();
		return custom == null || custom.isEmpty() ? "Daily subtitle quota reached" : custom;
	}

	/**
	 * Writes to cache/subs/os_<fileId>.vtt, replacing an earlier download of the same file; any
	 * failure returns null.
	 */
	private Uri writeSubtitleToCache(Context context, int fileId, String content) {
		try {
			File dir = new File(context.getCacheDir(), "subs");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, "os_" + fileId + ".vtt");
			try (FileOutputStream stream = new FileOutputStream(file)) {
				stream.write(content.getBytes("UTF-8"));
			}
			return Uri.fromFile(file);
		} catch (Throwable t) {
			return null;
		}
	}

	/** Démarre le témoin de fin d'essai si la configuration l'exige ou si aucun compte n'est connecté. */
	private void startTrialExpireTimerIfNeeded() {
		// Any running countdown is cancelled first, so restarts never stack timers.
		cancelTrialExpireTimer();
		Configuration cfg = this.config;
		if (cfg == null) return;
		boolean trialExpire = cfg.getTrialExpire();
		if (!trialExpire) {
			try {
				// With trial mode off in the config, a device with no signed-in account still gets
				// the trial; an error reading the account state keeps the config value.
				if (!AuthService.accountState(activity).optBoolean("isLoggedIn", false)) {
					trialExpire = true;
				}
			} catch (Throwable ignored) {}
		}
		if (!trialExpire) return;

		// elapsedRealtime does not jump when the clock changes, so the countdown stays exact.
		trialDeadlineMs = SystemClock.elapsedRealtime() + TRIAL_EXPIRE_DELAY_MS;
		runOnMainThread(this::showTrialBadgeNow);
		// The tick posts itself again every second until cancelTrialExpireTimer clears the
		// handler.
		trialTickRunnable = new Runnable() {
			@Override
			public void run() {
				updateTrialCountdownText();
				trialExpireHandler.postDelayed(this, 1000L);
			}
		};
		trialExpireHandler.postDelayed(trialTickRunnable, 1000L);
		trialExpireRunnable = this::onTrialExpired;
		trialExpireHandler.postDelayed(trialExpireRunnable, TRIAL_EXPIRE_DELAY_MS);
	}

	private void onTrialExpired() {
		try {
			// A live fullscreen player is shrunk first, restoring the mini layout and orientation,
			// then closed, then the page is told; each step runs even if the one before it throws.
			if (fullscreen && !isVodPlayer()) {
				toggleFullscreen();
			}
		} catch (Exception ignored) {}
		try {
			close();
		} catch (Exception ignored) {}
		try {
			sendJavascriptEvent("licensetrialexpired");
		} catch (Exception ignored) {}
	}

	private void updateTrialCountdownText() {
		try {
			if (playerRoot == null || activity == null) return;
			int id = activity.getResources().getIdentifier("trial_countdown", "id", activity.getPackageName());
			TextView countdown = playerRoot.findViewById(id);
			if (countdown == null) return;
			// Rounds up to whole seconds. Example: 59,001 ms left gives (59,001 + 999) / 1000 = 60
			// and "01:00"; at or past the deadline it shows "00:00".
			long seconds = (Math.max(0L, trialDeadlineMs - SystemClock.elapsedRealtime()) + 999L) / 1000L;
			countdown.setText(String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L));
		} catch (Exception ignored) {}
	}

	// Badge d'essai visible, boutons Cast et PiP masqués pendant l'essai.
	private void showTrialBadgeNow() {
		try {
			if (playerRoot == null || activity == null) return;
			Resources res = activity.getResources();
			String pkg = activity.getPackageName();
			View badge = playerRoot.findViewById(res.getIdentifier("trial_badge", "id", pkg));
			if (badge != null) badge.setVisibility(View.VISIBLE);
			View cast = playerRoot.findViewById(res.getIdentifier("btn_cast", "id", pkg));
			if (cast != null) cast.setVisibility(View.GONE);
			View pip = playerRoot.findViewById(res.getIdentifier("btn_pip", "id", pkg));
			if (pip != null) pip.setVisibility(View.GONE);
		} catch (Exception ignored) {}
		updateTrialCountdownText();
	}

    private void hideTrialBadgeView() {
        try {
            if (playerRoot == null || activity == null) return;
            Resources res = activity.getResources();
            String pkg = activity.getPackageName();
            View b = playerRoot.findViewById(res.getIdentifier("trial_badge", "id", pkg));
            if (b != null) b.setVisibility(View.GONE);
        } catch (Exception ignored) {}
    }

    /** Rétablit les boutons Cast et PiP (PiP hors Android TV uniquement). */
    private void showCastAndPipButtonsNow() {
        try {
            if (playerRoot == null || activity == null) return;
            Resources res = activity.getResources();
            String pkg = activity.getPackageName();
            View cast = playerRoot.findViewById(res.getIdentifier("btn_cast", "id", pkg));
            if (cast != null) cast.setVisibility(View.VISIBLE);
            if (!isAndoirdTV()) {
                View pip = playerRoot.findViewById(res.getIdentifier("btn_pip", "id", pkg));
                if (pip != null) pip.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}
    }

	private void dismissPlayerBanner() {
		// Both places are cleared because showToast puts the banner on either, depending on
		// fullscreen.
		AppMessageBanner.dismiss(playerRoot);
		// Aussi la bannière de l'écran principal (mini lecteur live).
		if (activity != null) AppMessageBanner.dismiss(activity.findViewById(android.R.id.content));
	}

	public void masquerMessage() {
		dismissPlayerBanner();
	}

	// Affiche un message non bloquant ; hors plein écran, sur la racine de l'activité.
	public void showToast(String message) {
		View target = playerRoot;
		// In fullscreen the banner goes on the player; otherwise on the activity content, since
		// the mini player may be too small.
		if (!isFullscreen() && activity != null) {
			View app = activity.findViewById(android.R.id.content);
			if (app != null) target = app;
		}
		AppMessageBanner.show(activity, target, message);
	}

	public boolean isAndoirdTV() {
		// Queried on each call, with no caching.
		UiModeManager uiModeManager = (UiModeManager) (activity.getSystemService(Context.UI_MODE_SERVICE));

		return uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public Dialog getDialog(){
		return dialog;
	}

	/** The live player has no dialog: it is shown in its container on the activity's window. */
	public boolean isLiveShown() {
		return liveContainer != null;
	}

	private void setLongPressEntreHandlerActive(){
		this.isLongPressEntreHandlerActivated = true;
	}

	private void setLongPressHandlerActive(){
		this.isLongPressHandlerActivated = true;
	}

	public int getScreenHeight(Activity activity){
		// Display.getSize in pixels; the size bands of createDialog and the mini layouts are
		// compared with this value.
		Display disp = activity.getWindowManager().getDefaultDisplay();
		Point p = new Point();

		disp.getSize(p);

		return p.y;
	}

	public int getScreenWidth(Activity activity){
		Display disp = activity.getWindowManager().getDefaultDisplay();
		Point p = new Point();

		disp.getSize(p);

		return p.x;
	}

	// ─── Static bridges for the task and listener classes beside this one ────────

	public static void openSubtitlesFromVod(mkPlayer player, View v) {
		// Each static bridge below forwards to the instance method of the same purpose and adds no
		// checks, apart from focusVodControlIfEnabled.
		player.onOpenSubsFromVod(v);
	}

	public static void onVodAspectClicked(mkPlayer player, View v) {
		player.onAspectFromVod(v);
	}

	public static void onVodBackClicked(mkPlayer player, View v) {
		player.closeFromVod(v);
	}

	public static void onVodPlayPauseClicked(mkPlayer player, View v) {
		player.playPauseFromVod(v);
	}

	public static void onVodFastForwardClicked(mkPlayer player, View v) {
		player.fastForwardFromVod(v);
	}

	public static void onVodRewindClicked(mkPlayer player, View v) {
		player.rewindFromVod(v);
	}

	public static void onVodSubtitlesClicked(mkPlayer player, View v) {
		player.onSubtitlesFromVod(v);
	}

	public static void onVodAudioClicked(mkPlayer player, View v) {
		player.onAudioFromVod(v);
	}

	public static void onVodPipClicked(mkPlayer player, View v) {
		player.enterPipFromVod(v);
	}

	public static void showSubtitleStyleFromVod(mkPlayer player, View v) {
		player.onSubtitleStyleFromVod(v);
	}

	public static void showDisplayModeFromMenu(mkPlayer player, View v) {
		player.showDisplayMode();
	}

	public static void showSubtitlesFromMenu(mkPlayer player, View v) {
		player.showSubtitlesDualPlayer();
	}

	public static void showSubtitleStyleFromMenu(mkPlayer player, View v) {
		player.showSubtitleStylePanel(true);
	}

	public static void showAudiosFromMenu(mkPlayer player, View v) {
		player.showAudiosDualPlayer();
	}

	public static void onFullscreenButtonClicked(mkPlayer player, View v) {
		player.toggleFullscreenFromButton(v);
	}

	public static void onAspectClicked(mkPlayer player, View v) {
		player.showAspectFromButton(v);
	}

	public static void onSubtitlesClicked(mkPlayer player, View v) {
		player.showSubtitlesFromButton(v);
	}

	public static void onAudioTracksClicked(mkPlayer player, View v) {
		player.showAudioFromButton(v);
	}

	public static void onPipClicked(mkPlayer player, View v) {
		player.enterPipFromButton(v);
	}

	public static void onSubtitleStyleClicked(mkPlayer player, View v) {
		player.showSubtitleStyleFromButton(v);
	}

	public static void onCastButtonClicked(mkPlayer player, View v) {
		player.toggleCastFromButton(v);
	}

	public static void onOpenSubsBackClicked(mkPlayer player, View v) {
		player.dismissOpenSubsList();
	}

	public static void invokeShowMainMenu(mkPlayer player, View v) {
		player.onShowMainMenuButton(v);
	}

	public static void dismissMenuDialog(mkPlayer player, View v) {
		player.menuDialog.dismiss();
	}

	public static void restoreCastAndPipButtons(mkPlayer player) {
		player.showCastAndPipButtonsNow();
	}

	public static void handleConfigurationChanged(mkPlayer player) {
		player.applyConfigurationChange();
	}

	public static void invokeSubtitlesPanelLoad(mkPlayer player) {
		player.populateSubtitlesPanel();
	}

	public static void showTrialBadge(mkPlayer player) {
		player.showTrialBadgeNow();
	}

	public static void onTrialExpired(mkPlayer player) {
		player.onTrialExpired();
	}

	public static void loadCastMedia(mkPlayer player) {
		player.loadCastNow();
	}

	public static void invokeShowAudioPanelTracks(mkPlayer player) {
		player.populateAudioPanel();
	}

	public static void hideTrialBadge(mkPlayer player) {
		player.hideTrialBadgeView();
	}

	public static void showInvalidUrlToast(mkPlayer player) {
		player.showToast("Invalid URL for reading");
	}

	public static void activateLongPressHandler(mkPlayer player) {
		player.setLongPressHandlerActive();
	}

	public static void activateLongPressEntreHandler(mkPlayer player) {
		player.setLongPressEntreHandlerActive();
	}

	public static void hideMediaControlOverlay(mkPlayer player) {
		player.hideControlOverlay();
	}

	public static void performClose(mkPlayer player) {
		player.closeNow();
	}

	public static void refreshVideoSurface(mkPlayer player) {
		player.refreshVideoSurfaceNow();
	}

	public static void prepareEpisodeList(mkPlayer player, int token) {
		player.loadEpisodeLists(token);
	}

	public static void focusVodControlIfEnabled(mkPlayer player, int viewId) {
		// Keeps the TV D-pad gate for callers outside the class.
		if (player.isVodTvDpadEnabled()) player.focusVodControl(viewId);
	}

	public static void applySubtitleFromPanel(mkPlayer player, List tracks, List names, int which) {
		player.applySubtitleSelection(tracks, names, which);
	}

	public static void invokeApplyAudioFromDirect(mkPlayer player, List tracks, List names, int which) {
		player.applyAudioSelection(tracks, names, which);
	}

	public static void invokeApplyAudioSelection(mkPlayer player, List tracks, List names, int which) {
		player.applyAudioSelection(tracks, names, which);
	}

	public static void invokeApplySubtitleSelection(mkPlayer player, List tracks, List names, int which) {
		player.applySubtitleSelection(tracks, names, which);
	}

	public static String translate(mkPlayer player, String key) {
		return player.translateError(key);
	}

	public static void invokeOnDisplayModeSelected(mkPlayer player, int which) {
		player.onDisplayModeSelected(which);
	}

	public static void dismissMenuFromSubtitles(mkPlayer player, int which) {
		player.dismissMenuFromSubtitlesNow(which);
	}

	public static void invokeSelectSubtitleStyle(mkPlayer player, int which) {
		player.selectSubtitleStyle(which);
	}

	public static void dismissMenuFromAudio(mkPlayer player, int which) {
		player.dismissMenuFromAudioPanel(which);
	}

	public static boolean consumeVodTouch(GestureDetector detector, View overlay, MotionEvent event) {
		return consumeVodDetectorTouch(detector, overlay, event);
	}

	public static boolean consumeTouchForDetector(GestureDetector detector, View overlay, MotionEvent event) {
		return consumeVodDetectorTouch(detector, overlay, event);
	}

	public static void onRadioItemClicked(ArrayList rows, int[] selIdx, View accent, TextView label, int color,
			int pos, OnItemSelectedListener listener, View clicked) {
		// The clicked view is not used; the call goes to the seven-argument version.
		onRadioItemClicked(rows, selIdx, accent, label, color, pos, listener);
	}

	public static void applyNextEpisodeStream(mkPlayer player, int token, String urlRaw, int index) {
		player.applyNextEpisodeNow(token, urlRaw, index);
	}

	public static void scrollToSelectedRadio(mkPlayer player, int[] selected, LinearLayout container, ScrollView sv) {
		player.scrollToSelectedRadioNow(selected, container, sv);
	}

}
