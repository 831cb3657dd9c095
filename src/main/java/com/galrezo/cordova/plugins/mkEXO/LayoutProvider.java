/*
 * Drives the on-screen controls of a video player: it fills title, EPG text and artwork from a
 * JSON object, keeps a seekbar and its time labels in step with duration and position, shows a
 * buffering overlay, and slides the top and bottom bars in and out. Child views are reached
 * through ViewHolder.from, which caches one holder per controller view in a shared weak map and
 * resolves resource ids by name through a cache keyed by package and name. Public entry points
 * check for null and then either run at once on the main thread or post the work to the activity's
 * UI thread, while the apply… and …Now methods run on the calling thread. The holder also keeps
 * the last values written, so repeated calls with the same duration, position, play state, buffer
 * percent or image URL skip the view updates.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.tasks.PairRunnable;

import com.caltator.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * ExoPlayer Player Controller Class
 */
public class LayoutProvider {

    public static final String TAG = "ExoPlayerPlugin";
    public static final int timeZone = 0;

    public enum BUTTON { exo_prev, exo_rew, exo_play, exo_pause, exo_ffwd, exo_next }

    // ---- View cache ----
    private static final int TAG_KEY_VH = 0x4D4B_5F01; // ViewHolder tag
    /**
     * Holds the child views of one controller view, each looked up once by resource name, plus the
     * last values written to them. A field stays null when findViewById finds no matching view,
     * and every writer below checks for that before using it.
     */
    public static final class ViewHolder {
        // Top control bar
        ImageView exoImage;
        TextView exoTitle;
        TextView exoSubtitle;
        TextView exoEpgDesc;
        ImageButton btnCast;
        ImageButton btnPip;

        // Bottom control container
        SeekBar seekbar;
        TextView progressTime;
        TextView durationTime;
        ImageButton playPause;

        // Info under seekbar
        TextView infoSub;
        TextView infoAudio;

        // Codec/resolution (may be null)
        TextView infoCodecVideo;
        TextView infoCodecAudio;
        TextView infoResolution;

        // Optional groups (may be null)
        View seekbarContainer;
        LinearLayout playbackControls;
        LinearLayout subtitlesLayout;
        LinearLayout audioLayout;

        // Scrims + bars
        ConstraintLayout topControlBar;
        View bottomControlContainer;
        View topScrim;
        View bottomScrim;

        // Buffer overlay
        LinearLayout loadingContainer;
        ProgressBar spinner;
        TextView spinnerTxt;

        // Cached UI state
        boolean lastPlayState = false;
        /**
         * The -1 starting values mean nothing has been written yet, so the first real millisecond
         * value, even 0, differs and is applied.
         */
        long lastDurationMs = -1L;
        long lastPositionMs = -1L;
        long lastDurationSec = -1L;
        long lastPositionSec = -1L;
        int lastBufferPercent = -1;
        boolean lastBufferVisible = false;

        /**
         * URL last handed to Glide. A later call with the same URL leaves the image as it is.
         */
        String lastImageUrl;

        /**
         * Instances come only from from(), so each one is registered in the shared map.
         */
        private ViewHolder() {}

        /** Resolve once; then animations and updates are cheap. */
        public static ViewHolder from(View controllerView, Activity activity) {
            // Returns null when either argument is null, and every caller treats that as nothing
            // to update.
            if (controllerView == null || activity == null) return null;

            ViewHolder vh;
            // The cache lookup, insert and findViewById calls share one lock, so two threads asking
            // for the same view get the same holder, with its fields filled.
            synchronized (getViewHolders()) {
                ViewHolder cached = (ViewHolder) getViewHolders().get(controllerView);
                if (cached != null) return cached;
                vh = new ViewHolder();
                // The controller view itself is the key, and because the map is a WeakHashMap the
                // entry is dropped once the view is no longer strongly reachable.
                getViewHolders().put(controllerView, vh);

            // --- IDs from layout ---
            vh.exoImage      = controllerView.findViewById(LayoutProvider.resolveId(activity, "exo_image"));
            vh.exoTitle      = controllerView.findViewById(LayoutProvider.resolveId(activity, "exo_title"));
            vh.exoSubtitle   = controllerView.findViewById(LayoutProvider.resolveId(activity, "exo_subtitle"));
            vh.exoEpgDesc    = controllerView.findViewById(LayoutProvider.resolveId(activity, "exo_epg_desc"));
            vh.btnCast       = controllerView.findViewById(LayoutProvider.resolveId(activity, "btn_cast"));
            vh.btnPip        = controllerView.findViewById(LayoutProvider.resolveId(activity, "btn_pip"));

            vh.seekbar       = controllerView.findViewById(LayoutProvider.resolveId(activity, "seekbar_progress"));
            vh.progressTime  = controllerView.findViewById(LayoutProvider.resolveId(activity, "progress_time"));
            vh.durationTime  = controllerView.findViewById(LayoutProvider.resolveId(activity, "duration_time"));

            vh.infoSub       = controllerView.findViewById(LayoutProvider.resolveId(activity, "info_sub"));
            vh.infoAudio     = controllerView.findViewById(LayoutProvider.resolveId(activity, "info_audio"));
            vh.infoCodecVideo= controllerView.findViewById(LayoutProvider.resolveId(activity, "info_codec_video"));
            vh.infoCodecAudio= controllerView.findViewById(LayoutProvider.resolveId(activity, "info_codec_audio"));
            vh.infoResolution= controllerView.findViewById(LayoutProvider.resolveId(activity, "info_resolution"));

            vh.playPause     = controllerView.findViewById(LayoutProvider.resolveId(activity, "play_pause"));

            // Optional groups (may be null)
            vh.seekbarContainer = controllerView.findViewById(LayoutProvider.resolveId(activity, "seekbar_container"));
            vh.playbackControls = controllerView.findViewById(LayoutProvider.resolveId(activity, "playback_controls"));
            vh.subtitlesLayout  = controllerView.findViewById(LayoutProvider.resolveId(activity, "subtitles_layout"));
            vh.audioLayout      = controllerView.findViewById(LayoutProvider.resolveId(activity, "audio_layout"));

            vh.topControlBar          = controllerView.findViewById(LayoutProvider.resolveId(activity, "top_control_bar"));
            vh.bottomControlContainer = controllerView.findViewById(LayoutProvider.resolveId(activity, "bottom_control_container"));
            vh.topScrim               = controllerView.findViewById(LayoutProvider.resolveId(activity, "top_scrim"));
            vh.bottomScrim            = controllerView.findViewById(LayoutProvider.resolveId(activity, "bottom_scrim"));

            vh.loadingContainer = controllerView.findViewById(LayoutProvider.resolveId(activity, "loading_container"));
            // The buffering overlay toggles loadingContainer only when this spinner was found, so
            // a layout without it shows no overlay at all.
            vh.spinner          = controllerView.findViewById(LayoutProvider.resolveId(activity, "spinnerVideoDetails"));
            vh.spinnerTxt       = controllerView.findViewById(LayoutProvider.resolveId(activity, "spinnerTxt"));
            }

            // On a cache hit the method has already returned the existing holder from inside the
            // lock.
            return vh;
        }
    }

    /**
     * Resource ids keyed by "package:name", for example "<package>:exo_title". A name that
     * getIdentifier cannot find is cached as 0, so that lookup is not repeated either.
     */
    private static final Map<String, Integer> ID_CACHE = new ConcurrentHashMap<>(96);
    private static int idFor(Activity activity, String name) {
        if (activity == null || name == null) return 0;
        // The package is part of the key so that activities from different packages never share an
        // id.
        final String key = activity.getPackageName() + ":" + name;
        Integer cached = ID_CACHE.get(key);
        if (cached != null) return cached;
        // get and put are separate steps, so two threads may both do this lookup for the same key.
        // Both store the same id, so the result does not change.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        ID_CACHE.put(key, id);
        return id;
    }

    /**
     * Returns null when any argument is null or the name resolves to id 0.
     */
    private static View findView(View controllerView, Activity activity, String name) {
        View found = null;
        if (controllerView != null && activity != null && name != null) {
            int id = idFor(activity, name);
            if (id != 0) found = controllerView.findViewById(id);
        }
        return found;
    }

    /**
     * True only when the calling thread's Looper is the main Looper.
     */
    private static boolean isMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }

    /**
     * On the main thread the task runs inline and has finished before this returns. Otherwise
     * Activity.runOnUiThread queues it, and it runs after this returns.
     */
    private static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity == null || runnable == null) return;
        if (isMainThread()) runnable.run();
        else activity.runOnUiThread(runnable);
    }

    /**
     * Shared cache of holders. WeakHashMap is not thread-safe, so every access goes through a
     * synchronized block on this map, as in ViewHolder.from.
     */
    private static final WeakHashMap<View, ViewHolder> VIEW_VH = new WeakHashMap<>();


    /**
     * Skips setVisibility when the view already has the wanted value and accepts a null view.
     */
    private static void setVisibilityIfChanged(View v, int vis) {
        if (v == null) return;
        if (v.getVisibility() != vis) v.setVisibility(vis);
    }

    /**
     * A null text is written as an empty string, so clearing a label works the same as setting it.
     */
    private static void setTextIfChanged(TextView tv, CharSequence text) {
        if (tv == null) return;
        CharSequence cur = tv.getText();
        CharSequence next = (text != null) ? text : "";
        // equals compares CharSequence objects, so a styled text and a plain String with the same
        // characters count as different, and the text is written again.
        if (cur == null || !cur.equals(next)) tv.setText(next);
    }

    /**
     * Stops both a ViewPropertyAnimator run and any legacy Animation. A cancelled animator leaves
     * the view at its current alpha and translation and does not run its withEndAction task.
     */
    private static void cancelAnim(View v) {
        if (v == null) return;
        // The view's ViewPropertyAnimator drops its end actions on cancel, so a hide that is
        // cancelled here never runs its end task.
        v.animate().cancel();
        v.clearAnimation();
    }

    // =========================
    //  Device helpers
    // =========================
    private static boolean isTv(Activity activity) {
        // A null activity counts as not TV.
        if (activity == null) return false;
        // True only for the television UI mode type; any exception while reading it is treated as
        // not TV.
        try {
            UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
            return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception ignored) {}
        return false;
    }

    // =========================
    //  Helpers to compute strings
    // =========================
    private static String buildTimeMilli(long milliseconds) {
        // Examples: 65,000 ms gives 65 s and "01:05"; 3,725,000 ms gives 1 h 2 min 5 s and
        // "01:02:05"; 360,000,000 ms gives 100 h and "100:00:00"; 999 ms is positive but under one
        // second, so it gives "00:00".
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long mins  = (seconds % 3600) / 60;
        long secs  = seconds % 60;

        // Zero and negative durations both show "--:--". Hours of 100 or more drop the two-digit
        // padding so the number is not cut.
        if (milliseconds <= 0) return "--:--";
        else if (hours >= 100) return String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs);
        else if (hours > 0) return String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
        else return String.format(Locale.US, "%02d:%02d", mins, secs);
    }

    /**
     * Joins width and height with " x ", so 1920 and 1080 give "1920 x 1080".
     */
    private static String buildResolution(int videoWidth, int videoHeight, int w, int h) {
        return videoWidth + " x " + videoHeight;
    }

    // =========================
    //  UI / Button actions (External)
    // =========================

    public static void setupBar(View controllerView, Activity activity, JSONObject controllerInfo, boolean withSeekbar, boolean isLive) {
        // A null view, activity or info object ends the call without posting anything.
        if (controllerView == null || activity == null || controllerInfo == null) return;
        runOnUiThread(activity, () -> {
            // The holder is resolved inside the task, so the first lookup of its views also
            // happens on the UI thread.
            ViewHolder vh = ViewHolder.from(controllerView, activity);
            if (vh == null) return;

            // optString returns the text "null" for a JSON null value. isValidText and
            // isValidImage reject that text as well as empty strings.
            String streamTitle       = controllerInfo.optString("streamTitle", "");
            String streamEpg         = controllerInfo.optString("streamEpg", "");
            String streamDescription = controllerInfo.optString("streamDescription", "");
            String streamImage       = controllerInfo.optString("streamImage", "");

            // Cast and PiP buttons are hidden on TV devices and shown everywhere else.
            if (vh.btnCast != null) setVisibilityIfChanged(vh.btnCast, isTv(activity) ? View.GONE : View.VISIBLE);
            if (vh.btnPip != null) setVisibilityIfChanged(vh.btnPip, isTv(activity) ? View.GONE : View.VISIBLE);

            // lastImageUrl is set before the load starts, so a repeat call with the same URL does
            // not start a second Glide request.
            if (isValidImage(streamImage) && vh.exoImage != null) {
                if (vh.lastImageUrl == null || !vh.lastImageUrl.equals(streamImage)) {
                    vh.lastImageUrl = streamImage;
                    DrawableTypeRequest<String> request = Glide.with(activity).load(streamImage);
                    request.into(vh.exoImage);
                }
            }


            // An invalid title leaves the previous title text in place. Subtitle and description
            // are hidden instead when their value is invalid.
            if (isValidText(streamTitle)) setTextIfChanged(vh.exoTitle, streamTitle);
            if (vh.exoSubtitle != null) {
                if (isValidText(streamEpg)) { setTextIfChanged(vh.exoSubtitle, streamEpg); setVisibilityIfChanged(vh.exoSubtitle, View.VISIBLE); }
                else setVisibilityIfChanged(vh.exoSubtitle, View.GONE);
            }

            if (vh.exoEpgDesc != null) {
                if (isValidText(streamDescription)) { setTextIfChanged(vh.exoEpgDesc, streamDescription); setVisibilityIfChanged(vh.exoEpgDesc, View.VISIBLE); }
                else setVisibilityIfChanged(vh.exoEpgDesc, View.GONE);
            }

            // Toggle containers if present (no-op when null)
            setVisibilityIfChanged(vh.seekbarContainer, View.VISIBLE);
            setVisibilityIfChanged(vh.playbackControls, View.VISIBLE);
            setVisibilityIfChanged(vh.subtitlesLayout, View.VISIBLE);
            setVisibilityIfChanged(vh.audioLayout, View.VISIBLE);

            // Net result: with a seekbar, all four groups are VISIBLE. Without one, the seekbar
            // container and playback controls are GONE, and the subtitle and audio layouts stay
            // VISIBLE.
            if (withSeekbar) {
                setVisibilityIfChanged(vh.seekbarContainer, View.VISIBLE);
                setVisibilityIfChanged(vh.playbackControls, View.VISIBLE);
                setVisibilityIfChanged(vh.subtitlesLayout, View.VISIBLE);
                setVisibilityIfChanged(vh.audioLayout, View.VISIBLE);
            } else {
                setVisibilityIfChanged(vh.seekbarContainer, View.GONE);
                setVisibilityIfChanged(vh.playbackControls, View.GONE);
                setVisibilityIfChanged(vh.subtitlesLayout, View.VISIBLE);
                setVisibilityIfChanged(vh.audioLayout, View.VISIBLE);
            }
            if (!withSeekbar && isLive) {
                setVisibilityIfChanged(vh.subtitlesLayout, View.VISIBLE);
                setVisibilityIfChanged(vh.audioLayout, View.VISIBLE);
            }
        });
    }


    /**
     * The isLive argument is not passed on.
     */
    public static void showControlPlayer(View controllerView, Activity activity, boolean isLive) {


        if (controllerView == null || activity == null) return;
        // Hands a PairRunnable built from the view, the code 3 and the activity to runOnUiThread.
        // It runs inline on the main thread and is queued from any other thread.
        runOnUiThread(activity, new PairRunnable(controllerView, 3, activity));
    }


    /**
     * The isLive argument is not passed on. Only withAnim and the code 1 reach the task.
     */
    public static void hideControlPlayer(View controllerView, Activity activity, boolean isLive, boolean withAnim) {
        if (controllerView == null || activity == null) return;
        runOnUiThread(activity, new ViewFlagTask(controllerView, activity, withAnim, 1));
    }


    /**
     * Calls hideControlsAnimated on the calling thread, so the bars are hidden, not shown. It must
     * be called from the UI thread because it touches views and starts animators.
     */
    public static void setControlVisibilityNow(View controllerView, Activity activity, boolean withAnim) {
        hideControlsAnimated(controllerView, activity, withAnim);
    }


    /**
     * Runs on the calling thread and may create the holder there on its first use.
     */
    public static boolean isControlPlayerVisible(View controllerView, Activity activity) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null) return false;

        // True when either bar is VISIBLE, which includes a bar that is still fading in from alpha
        // 0 or still fading out.
        return (vh.topControlBar != null && vh.topControlBar.getVisibility() == View.VISIBLE)
                || (vh.bottomControlContainer != null && vh.bottomControlContainer.getVisibility() == View.VISIBLE);
    }


    /**
     * Same thread rule as runOnUiThread, written out with a lambda.
     */
    public static void showBufferingVisibility(View controllerView, Activity activity, boolean isBuffering, double bufferProgress, boolean showPercent) {
        if (controllerView == null || activity == null) return;

        // On the main thread the overlay is updated before this returns. From any other thread the
        // update is queued.
        if (isMainThread()) {
            showBufferingVisibilityInternal(controllerView, activity, isBuffering, bufferProgress, showPercent);
        } else {
            activity.runOnUiThread(() -> showBufferingVisibilityInternal(controllerView, activity, isBuffering, bufferProgress, showPercent));
        }
    }


    /**
     * A negative duration reaches the internal method unchanged. Clamping happens there.
     */
    public static void setupProgressBarDuration(View controllerView, Activity activity, long durationMs) {
        if (controllerView == null || activity == null) return;

        if (isMainThread()) {
            setupProgressBarDurationInternal(controllerView, activity, durationMs);
        } else {
            // Off the main thread, the duration is wrapped in a LayoutTimestampTask with code 0
            // and queued on the UI thread.
            activity.runOnUiThread(new LayoutTimestampTask(controllerView, activity, durationMs, 0));
        }
    }
    /**
     * Must run on the UI thread. The seekbar's max is the duration in milliseconds, and the label
     * changes only when the whole-second count changes.
     */
    private static void setupProgressBarDurationInternal(View controllerView, Activity activity, long durationMs) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null || vh.seekbar == null) return;

        setVisibilityIfChanged(vh.seekbar, View.VISIBLE);
        // The seekbar is forced out of indeterminate mode, so the max and progress values are
        // drawn.
        if (vh.seekbar.isIndeterminate()) vh.seekbar.setIndeterminate(false);

        if (durationMs != vh.lastDurationMs) {
            vh.lastDurationMs = durationMs;
            // Clamped into int range: 3,000,000,000 ms becomes 2,147,483,647, and a negative
            // duration becomes 0.
            vh.seekbar.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(0, durationMs)));
        }

        // Non-positive durations map to -1, which equals the starting value, so the first such
        // call leaves the label as the layout set it. Otherwise 61,200 ms and then 61,800 ms are
        // both 61 s, and only the first call writes the label.
        long secs = durationMs > 0 ? durationMs / 1000 : -1;
        if (secs != vh.lastDurationSec) {
            vh.lastDurationSec = secs;
            setTextIfChanged(vh.durationTime, buildTimeMilli(durationMs));
        }
    }


    /**
     * Same thread rule as setupProgressBarDuration, with code 1 for the queued
     * LayoutTimestampTask.
     */
    public static void setupProgressBarPosition(View controllerView, Activity activity, long positionMs) {
        if (controllerView == null || activity == null) return;

        if (isMainThread()) {
            setupProgressBarPositionInternal(controllerView, activity, positionMs);
        } else {
            activity.runOnUiThread(new LayoutTimestampTask(controllerView, activity, positionMs, 1));
        }
    }
    /**
     * Must run on the UI thread. Progress is set in milliseconds against the max from the duration
     * methods.
     */
    private static void setupProgressBarPositionInternal(View controllerView, Activity activity, long positionMs) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null || vh.seekbar == null) return;

        setVisibilityIfChanged(vh.seekbar, View.VISIBLE);
        if (vh.seekbar.isIndeterminate()) vh.seekbar.setIndeterminate(false);

        if (positionMs != vh.lastPositionMs) {
            vh.lastPositionMs = positionMs;
            // The seekbar moves on every change in milliseconds, even within the same second.
            vh.seekbar.setProgress((int) Math.min(Integer.MAX_VALUE, Math.max(0, positionMs)));
        }

        // The label changes only when the whole-second count changes. A position of 0 or below
        // maps to -1 and shows "--:--" once it differs from the previous count.
        long secs = positionMs > 0 ? positionMs / 1000 : -1;
        if (secs != vh.lastPositionSec) {
            vh.lastPositionSec = secs;
            setTextIfChanged(vh.progressTime, buildTimeMilli(positionMs));
        }
    }


    /**
     * Hands a PlayerActionTask with the two track indexes and code 0 to runOnUiThread.
     */
    public static void showInfoVod(View controllerView, Activity activity, int subTrackIndex, int audioTrackIndex) {
        if (controllerView == null || activity == null) return;
        runOnUiThread(activity, new PlayerActionTask(controllerView, activity, subTrackIndex, audioTrackIndex, 0));
    }


    /**
     * Both branches reach setupProgressBarVodInternal. The queued branch gets there through
     * applyProgressVod.
     */
    public static void setupProgressBarVod(View controllerView, Activity activity, long durationMs, long positionMs) {
        if (controllerView == null || activity == null) return;

        if (isMainThread()) {
            setupProgressBarVodInternal(controllerView, activity, durationMs, positionMs);
        } else {
            // The arguments are captured by the lambda, so the queued update uses the values from
            // the time of the call.
            activity.runOnUiThread(() -> applyProgressVod(controllerView, activity, durationMs, positionMs));
        }
    }
    /**
     * Must run on the UI thread. It combines the duration and position updates in one pass over
     * the same cached state.
     */
    private static void setupProgressBarVodInternal(View controllerView, Activity activity, long durationMs, long positionMs) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null || vh.seekbar == null) return;

        setVisibilityIfChanged(vh.seekbar, View.VISIBLE);
        if (vh.seekbar.isIndeterminate()) vh.seekbar.setIndeterminate(false);

        // The max is set before the progress because a SeekBar clamps progress to its max. A
        // position past the old max would otherwise be cut.
        if (durationMs != vh.lastDurationMs) {
            vh.lastDurationMs = durationMs;
            vh.seekbar.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(0, durationMs)));
        }

        long dSecs = durationMs > 0 ? durationMs / 1000 : -1;
        if (dSecs != vh.lastDurationSec) {
            vh.lastDurationSec = dSecs;
            setTextIfChanged(vh.durationTime, buildTimeMilli(durationMs));
        }

        if (positionMs != vh.lastPositionMs) {
            vh.lastPositionMs = positionMs;
            vh.seekbar.setProgress((int) Math.min(Integer.MAX_VALUE, Math.max(0, positionMs)));
        }

        long pSecs = positionMs > 0 ? positionMs / 1000 : -1;
        if (pSecs != vh.lastPositionSec) {
            vh.lastPositionSec = pSecs;
            setTextIfChanged(vh.progressTime, buildTimeMilli(positionMs));
        }
    }

    // =========================
    //  Codec / Resolution
    // =========================
    public static void updateCodecInfo(View controllerView, Activity activity, String videoCodec, String audioCodec) {
        if (controllerView == null || activity == null) return;
        // Hands a MixedActionTask with both codec strings and code 0 to runOnUiThread.
        runOnUiThread(activity, new MixedActionTask(controllerView, activity, videoCodec, audioCodec, 0));
    }


    /**
     * Width and height are formatted by buildResolution. A null codec string clears its label
     * because setTextIfChanged writes "" for null.
     */
    public static void showInfoResoltion(View controllerView, Activity activity, int videoWidth, int videoHeight, String videoCodec, String audioCodec) {
        if (controllerView == null || activity == null) return;

        runOnUiThread(activity, () -> {
            ViewHolder vh = ViewHolder.from(controllerView, activity);
            if (vh == null) return;

            // Missing codec labels are skipped inside setTextIfChanged, so only the resolution
            // needs its own null check.
            setTextIfChanged(vh.infoCodecVideo, videoCodec);
            setTextIfChanged(vh.infoCodecAudio, audioCodec);
            if (vh.infoResolution != null) setTextIfChanged(vh.infoResolution, buildResolution(videoWidth, videoHeight, 0, 0));
        });
    }

    // =========================
    //  Internal Helper Functions
    // =========================
    private static boolean isValidText(String text) { return text != null && !text.isEmpty() && !"null".equalsIgnoreCase(text); }
    /**
     * Same rule as isValidText: not null, not empty, and not the text "null" in any letter case.
     */
    private static boolean isValidImage(String url) { return url != null && !url.isEmpty() && !"null".equalsIgnoreCase(url); }

    // =========================
    //  UI Internals
    // =========================
    private static void showBufferingVisibilityInternal(View controllerView, Activity activity, boolean isBuffering, double bufferProgress, boolean showPercent) {
        // Must run on the UI thread. The percent label appears only while buffering and only when
        // showPercent is set.
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null) return;

        final boolean showPct = isBuffering && showPercent;
        // Math.round gives the nearest whole number, with halves rounding up, so 37.6 shows "38%"
        // and 42.5 shows "43%".
        final int pct = (int) Math.round(bufferProgress);

        if (vh.spinnerTxt != null) {
            // INVISIBLE rather than GONE keeps the label's space, so the spinner does not shift
            // when the percent appears.
            setVisibilityIfChanged(vh.spinnerTxt, showPct ? View.VISIBLE : View.INVISIBLE);
            if (showPct && pct != vh.lastBufferPercent) {
                vh.lastBufferPercent = pct;
                setTextIfChanged(vh.spinnerTxt, pct + "%");
            }
        }

        // The container and spinner are toggled together, and only when the spinner view exists.
        if (vh.spinner != null) {
            setVisibilityIfChanged(vh.loadingContainer, isBuffering ? View.VISIBLE : View.INVISIBLE);
            setVisibilityIfChanged(vh.spinner, isBuffering ? View.VISIBLE : View.INVISIBLE);
        }

        vh.lastBufferVisible = isBuffering;
    }

    /**
     * The isLive argument is not passed on. The JSON object goes into a BannerLayoutTask run
     * through runOnUiThread.
     */
    public static void setupController(View controllerView, Activity activity, JSONObject controllerInfo, boolean isLive) {
        if (controllerView == null || activity == null || controllerInfo == null) return;
        // Runs inline on the main thread and is queued from any other thread.
        runOnUiThread(activity, new BannerLayoutTask(controllerView, activity, controllerInfo));
    }

    /**
     * Inline on the main thread. Otherwise a ViewFlagTask with code 0 carries the flag to the UI
     * thread.
     */
    public static void hidePlayPause(View controllerView, Activity activity, boolean showPlayIcon) {
        if (controllerView == null || activity == null) return;

        if (isMainThread()) {
            hidePlayPauseInternal(controllerView, activity, showPlayIcon);
        } else {
            activity.runOnUiThread(new ViewFlagTask(controllerView, activity, showPlayIcon, 0));
        }
    }
    /**
     * Must run on the UI thread. True shows the play icon and false the pause icon.
     */
    private static void hidePlayPauseInternal(View controllerView, Activity activity, boolean showPlayIcon) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null || vh.playPause == null) return;

        // lastPlayState starts false, so a first call with false keeps whatever icon the layout
        // defines. Only a change of flag swaps the drawable.
        if (vh.lastPlayState != showPlayIcon) {
            vh.lastPlayState = showPlayIcon;
            vh.playPause.setImageResource(showPlayIcon ? R.drawable.ic_play : R.drawable.ic_pause);
        }
    }


    /**
     * Runs on the calling thread with no thread check, so callers must already be on the UI
     * thread.
     */
    public static void applyPlayPause(View controllerView, Activity activity, boolean showPlayIcon) {
        hidePlayPauseDirect(controllerView, activity, showPlayIcon);
    }
    private static void hidePlayPauseDirect(View controllerView, Activity activity, boolean showPlayIcon) {

        hidePlayPauseInternal(controllerView, activity, showPlayIcon);
    }

    /**
     * Same as applyPlayPause, and it must also be called on the UI thread.
     */
    public static void hidePlayPauseNow(View controllerView, Activity activity, boolean showPlayIcon) {
        applyPlayPause(controllerView, activity, showPlayIcon);
    }


    /**
     * Runs on the calling thread. Null codec strings clear their labels.
     */
    public static void applyCodecInfo(View controllerView, Activity activity, String videoCodec, String audioCodec) {
        applyCodecNow(controllerView, activity, videoCodec, audioCodec);
    }
    private static void applyCodecNow(View controllerView, Activity activity, String videoCodec, String audioCodec) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null) return;
        setTextIfChanged(vh.infoCodecVideo, videoCodec);
        setTextIfChanged(vh.infoCodecAudio, audioCodec);
    }


    /**
     * Calls the internal duration update directly, so it must be called on the UI thread.
     */
    public static void applyDuration(View controllerView, Activity activity, long durationMs) {
        applyDurationNow(controllerView, activity, durationMs);
    }
    private static void applyDurationNow(View controllerView, Activity activity, long durationMs) {
        setupProgressBarDurationInternal(controllerView, activity, durationMs);
    }


    /**
     * Calls the internal position update directly, so it must be called on the UI thread.
     */
    public static void applyProgressPosition(View controllerView, Activity activity, long positionMs) {
        applyPositionNow(controllerView, activity, positionMs);
    }
    private static void applyPositionNow(View controllerView, Activity activity, long positionMs) {
        setupProgressBarPositionInternal(controllerView, activity, positionMs);
    }


    /**
     * Also the target of the queued branch in setupProgressBarVod, where it already runs on the UI
     * thread.
     */
    public static void applyProgressVod(View controllerView, Activity activity, long durationMs, long positionMs) {
        applyProgressVodNow(controllerView, activity, durationMs, positionMs);
    }
    private static void applyProgressVodNow(View controllerView, Activity activity, long durationMs, long positionMs) {
        setupProgressBarVodInternal(controllerView, activity, durationMs, positionMs);
    }


    /**
     * Runs on the calling thread and writes the track indexes as plain numbers.
     */
    public static void applyInfoVod(View controllerView, Activity activity, int subTrackIndex, int audioTrackIndex) {
        applyInfoVodNow(controllerView, activity, subTrackIndex, audioTrackIndex);
    }
    /**
     * Each label is made VISIBLE and given its number, for example index 2 shows "2".
     */
    private static void applyInfoVodNow(View controllerView, Activity activity, int subTrackIndex, int audioTrackIndex) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null) return;

        if (vh.infoSub != null) {
            setVisibilityIfChanged(vh.infoSub, View.VISIBLE);
            // setPadding takes pixels and replaces all four sides. It runs only while the top
            // padding is 0, so the 12 px top gap is applied once and other padding is then left
            // alone.
            if (vh.infoSub.getPaddingTop() == 0) vh.infoSub.setPadding(0, 12, 0, 0);
            // Concatenating with "" turns the int into its decimal text. A negative index such as
            // -1 shows "-1".
            setTextIfChanged(vh.infoSub, "" + subTrackIndex);
        }
        if (vh.infoAudio != null) {
            setVisibilityIfChanged(vh.infoAudio, View.VISIBLE);
            if (vh.infoAudio.getPaddingTop() == 0) vh.infoAudio.setPadding(0, 12, 0, 0);
            setTextIfChanged(vh.infoAudio, "" + audioTrackIndex);
        }
    }


    /**
     * Must be called on the UI thread with a non-null info object, because the body calls
     * optString on it without a null check.
     */
    public static void applyControllerInfo(View controllerView, Activity activity, JSONObject info) {
        applyControllerNow(controllerView, activity, info);
    }
    /**
     * Same text and image rules as setupBar, without the cast and PiP buttons or the container
     * visibility changes.
     */
    private static void applyControllerNow(View controllerView, Activity activity, JSONObject info) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null) return;

        String streamTitle = info.optString("streamTitle", "");
        String streamEpg   = info.optString("streamEpg", "");
        String streamDesc  = info.optString("streamDescription", "");
        String streamImage = info.optString("streamImage", "");

        if (isValidImage(streamImage) && vh.exoImage != null) {
            if (vh.lastImageUrl == null || !vh.lastImageUrl.equals(streamImage)) {
                vh.lastImageUrl = streamImage;
                DrawableTypeRequest<String> request = Glide.with(activity).load(streamImage);
                request.into(vh.exoImage);
            }
        }



        if (isValidText(streamTitle)) setTextIfChanged(vh.exoTitle, streamTitle);
        if (vh.exoSubtitle != null) {
            if (isValidText(streamEpg)) { setTextIfChanged(vh.exoSubtitle, streamEpg); setVisibilityIfChanged(vh.exoSubtitle, View.VISIBLE); }
            else setVisibilityIfChanged(vh.exoSubtitle, View.GONE);
        }

        if (vh.exoEpgDesc != null) {
            if (isValidText(streamDesc)) { setTextIfChanged(vh.exoEpgDesc, streamDesc); setVisibilityIfChanged(vh.exoEpgDesc, View.VISIBLE); }
            else setVisibilityIfChanged(vh.exoEpgDesc, View.GONE);
        }
    }


    /**
     * Runs on the calling thread, so it must be called from the UI thread.
     */
    public static void animateControlsIn(View controllerView, Activity activity) {
        showControlsNow(controllerView, activity);
    }
    /**
     * Only views that are GONE are animated. A view that is VISIBLE, including one still fading
     * out, or INVISIBLE is left as it is.
     */
    private static void showControlsNow(View controllerView, Activity activity) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null) return;

        // A running animator is cancelled first so that its values do not fight the new start
        // values set below.
        if (vh.topControlBar != null && vh.topControlBar.getVisibility() == View.GONE) {
            cancelAnim(vh.topControlBar);
            setVisibilityIfChanged(vh.topControlBar, View.VISIBLE);
            vh.topControlBar.setAlpha(0f);
            // getHeight is 0 before the first layout pass, so the measured height is the fallback.
            // If both are 0, the bar only fades in place.
            int h = Math.max(vh.topControlBar.getHeight(), vh.topControlBar.getMeasuredHeight());
            // Starts one bar height above its place and slides down to 0 over 220 ms while alpha
            // goes from 0 to 1.
            vh.topControlBar.setTranslationY(-h);
            vh.topControlBar.animate()
                    .translationY(0f).alpha(1f)
                    .setDuration(220)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        if (vh.bottomControlContainer != null && vh.bottomControlContainer.getVisibility() == View.GONE) {
            cancelAnim(vh.bottomControlContainer);
            setVisibilityIfChanged(vh.bottomControlContainer, View.VISIBLE);
            vh.bottomControlContainer.setAlpha(0f);
            int h = Math.max(vh.bottomControlContainer.getHeight(), vh.bottomControlContainer.getMeasuredHeight());
            // Positive offset: the bottom bar starts one height below its place and slides up.
            vh.bottomControlContainer.setTranslationY(h);
            vh.bottomControlContainer.animate()
                    .translationY(0f).alpha(1f)
                    .setDuration(220)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        // Scrims only fade from alpha 0 to 1, with no movement.
        if (vh.topScrim != null && vh.topScrim.getVisibility() == View.GONE) {
            cancelAnim(vh.topScrim);
            setVisibilityIfChanged(vh.topScrim, View.VISIBLE);
            vh.topScrim.setAlpha(0f);
            vh.topScrim.animate().alpha(1f).setDuration(220)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
        if (vh.bottomScrim != null && vh.bottomScrim.getVisibility() == View.GONE) {
            cancelAnim(vh.bottomScrim);
            setVisibilityIfChanged(vh.bottomScrim, View.VISIBLE);
            vh.bottomScrim.setAlpha(0f);
            vh.bottomScrim.animate().alpha(1f).setDuration(220)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
    }


    /**
     * Runs at once on the calling thread. vh and its topControlBar must be non-null because
     * hideTopBar dereferences the bar after the visibility call.
     */
    public static void hideTopControlBarNow(ViewHolder vh) { hideTopBar(vh); }


    public static void hideTopScrimNow(ViewHolder vh) { hideTopScrim(vh); }


    public static void hideBottomControlsNow(ViewHolder vh) { hideBottomBar(vh); }


    public static void hideBottomScrimNow(ViewHolder vh) { hideBottomScrim(vh); }

    /**
     * Translation and alpha are restored after the bar is set GONE, so it sits at its normal
     * place, fully opaque, if it is next made visible without an animation.
     */
    private static void hideTopBar(ViewHolder vh) {
        setVisibilityIfChanged(vh.topControlBar, View.GONE);
        vh.topControlBar.setTranslationY(0f);
        vh.topControlBar.setAlpha(1f);
    }

    private static void hideTopScrim(ViewHolder vh) {
        setVisibilityIfChanged(vh.topScrim, View.GONE);
        vh.topScrim.setAlpha(1f);
    }

    private static void hideBottomBar(ViewHolder vh) {
        setVisibilityIfChanged(vh.bottomControlContainer, View.GONE);
        vh.bottomControlContainer.setTranslationY(0f);
        vh.bottomControlContainer.setAlpha(1f);
    }

    private static void hideBottomScrim(ViewHolder vh) {
        setVisibilityIfChanged(vh.bottomScrim, View.GONE);
        vh.bottomScrim.setAlpha(1f);
    }

    /**
     * Must run on the UI thread. Without animation, all four views go GONE at once. With
     * animation, each VISIBLE view runs its own 180 ms fade and stays VISIBLE until its end task
     * runs.
     */
    private static void hideControlsAnimated(View controllerView, Activity activity, boolean withAnim) {
        ViewHolder vh = ViewHolder.from(controllerView, activity);
        if (vh == null) return;

        // Cancelling first means any end task from an earlier hide is dropped. Alpha and
        // translation may stay at their mid-animation values until showControlsNow sets them
        // again.
        if (!withAnim) {
            cancelAnim(vh.topControlBar);
            cancelAnim(vh.bottomControlContainer);
            cancelAnim(vh.topScrim);
            cancelAnim(vh.bottomScrim);
            setVisibilityIfChanged(vh.topScrim, View.GONE);
            setVisibilityIfChanged(vh.bottomScrim, View.GONE);
            setVisibilityIfChanged(vh.topControlBar, View.GONE);
            setVisibilityIfChanged(vh.bottomControlContainer, View.GONE);
            return;
        }

        // End task codes: top bar 3, bottom bar 0, top scrim 1 and bottom scrim 2.
        if (vh.topControlBar != null && vh.topControlBar.getVisibility() == View.VISIBLE) {
            cancelAnim(vh.topControlBar);
            // A negative target slides the top bar up by its own height, for example -120 for a
            // 120 px bar, while it fades to alpha 0.
            float targetY = -Math.max(vh.topControlBar.getHeight(), vh.topControlBar.getMeasuredHeight());
            vh.topControlBar.animate()
                    .translationY(targetY).alpha(0f)
                    .setDuration(180)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new LayoutHolderTask(vh, 3))
                    .start();
        }

        // Positive target: the bottom bar slides down by its own height as it fades.
        if (vh.bottomControlContainer != null && vh.bottomControlContainer.getVisibility() == View.VISIBLE) {
            cancelAnim(vh.bottomControlContainer);
            float targetY = Math.max(vh.bottomControlContainer.getHeight(), vh.bottomControlContainer.getMeasuredHeight());
            vh.bottomControlContainer.animate()
                    .translationY(targetY).alpha(0f)
                    .setDuration(180)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new LayoutHolderTask(vh, 0))
                    .start();
        }

        // Scrims only fade to alpha 0 and do not move.
        if (vh.topScrim != null && vh.topScrim.getVisibility() == View.VISIBLE) {
            cancelAnim(vh.topScrim);
            vh.topScrim.animate().alpha(0f).setDuration(180)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new LayoutHolderTask(vh, 1))
                    .start();
        }
        if (vh.bottomScrim != null && vh.bottomScrim.getVisibility() == View.VISIBLE) {
            cancelAnim(vh.bottomScrim);
            vh.bottomScrim.animate().alpha(0f).setDuration(180)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new LayoutHolderTask(vh, 2))
                    .start();
        }
    }


    /**
     * Returns the shared holder map itself as a raw type. Any caller must synchronize on it as
     * ViewHolder.from does.
     */
    public static WeakHashMap getViewHolders () { return VIEW_VH; }

    /**
     * Resolves through the shared id cache and returns 0 when the activity or name is null or the
     * name is not a known id.
     */
    public static int resolveId (Activity activity, String s) {
        return idFor(activity,s);
    }

}
