/*
 * Shows a short text banner over a view or the activity's content and hides it after five seconds.
 * show trims the message, moves to the main thread, finds or inflates one banner view in the
 * container, and hands the text to the BannerState stored in that view's tag. BannerState owns a
 * main-looper handler and a generation counter: each show or dismiss bumps it, and delayed hides
 * or fade-out end actions carrying an older number do nothing.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltator.R;

/**
 * Bannière de message temporaire, masquée automatiquement après quelques secondes.
 */
public final class AppMessageBanner {

    private static final long DISPLAY_DURATION_MS = 5000L;

    private AppMessageBanner() {
    }

    /**
     * @param videoFullscreenOverlay conteneur de la bannière ; si ce n'est pas un {@link ViewGroup},
     * {@code android.R.id.content} est utilisé.
     */
    public static void show(final Activity activity, final View videoFullscreenOverlay, final String message) {
        if (activity == null || message == null) {
            return;
        }
        // Null, empty or whitespace-only messages show nothing; the trimmed text is what gets
        // displayed.
        final String text = message.trim();
        if (text.isEmpty()) {
            return;
        }
        final Runnable action = () -> showOnMainThread(activity, videoFullscreenOverlay, text);
        // On the main thread the banner is updated synchronously; from other threads the work is
        // queued, since views are touched only on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    public static void dismiss(final View videoFullscreenOverlay) {
        if (videoFullscreenOverlay == null) {
            return;
        }
        final Runnable action = () -> runDismiss(videoFullscreenOverlay);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            videoFullscreenOverlay.post(action);
        }
    }

    private static void showOnMainThread(final Activity activity, final View initialBanner, final String message) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final ViewGroup group;
        if (initialBanner instanceof ViewGroup) {
            group = (ViewGroup) initialBanner;
        } else {
            // Any non-ViewGroup overlay, including null, falls back to the activity's content
            // view.
            group = activity.findViewById(android.R.id.content);
        }
        if (group == null) {
            return;
        }

        BannerState state = null;
        final View existingById = group.findViewById(R.id.player_message_banner);
        // A view with the banner id is reused only if its tag holds a BannerState; otherwise a new
        // banner is inflated and added.
        if (existingById != null && existingById.getTag() instanceof BannerState) {
            state = (BannerState) existingById.getTag();
        }

        if (state == null) {
            // Inflated without attaching so layout params come from the group, then added
            // explicitly; the tag lets later show and dismiss calls reach the same state.
            final View inflated =
                LayoutInflater.from(activity).inflate(R.layout.view_player_message_banner, group, false);
            group.addView(inflated);
            state = new BannerState(inflated, inflated.findViewById(R.id.player_message_text));
            inflated.setTag(state);
        }

        state.show(message);
    }

    private static void runDismiss(final View videoRoot) {
        final View banner = videoRoot.findViewById(R.id.player_message_banner);
        if (banner == null || !(banner.getTag() instanceof BannerState)) {
            return;
        }
        ((BannerState) banner.getTag()).dismiss();
    }

    public static final class BannerState {
        private final View banner;
        private final TextView messageText;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Twelve density-independent pixels in pixels; at density 2.0 the banner starts and ends
         * its slide 24 px below rest.
         */
        private final float hiddenTranslation;
        private int generation;
        private Runnable hideRunnable;

        public BannerState(final View banner, final TextView messageText) {
            this.banner = banner;
            this.messageText = messageText;
            this.hiddenTranslation = banner.getResources().getDisplayMetrics().density * 12f;
        }

        public void show(final String message) {
            // Trace: show A at 0 s sets generation 1 and hide(1) at 5 s; show B at 3 s sets 2,
            // cancels hide(1) and schedules hide(2) at 8 s.
            generation++;
            final int currentGeneration = generation;

            if (hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }
            banner.animate().cancel();

            messageText.setText(message);

            // A hidden banner fades and slides in over 220 ms; one already visible, even mid
            // fade-out, snaps fully into place.
            if (banner.getVisibility() != View.VISIBLE) {
                banner.setAlpha(0f);
                banner.setTranslationY(hiddenTranslation);
                banner.setVisibility(View.VISIBLE);
                banner
                    .animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(220L)
                    .start();
            } else {
                banner.setAlpha(1f);
                banner.setTranslationY(0f);
            }

            banner.announceForAccessibility(message);

            hideRunnable = () -> hide(currentGeneration);
            handler.postDelayed(hideRunnable, DISPLAY_DURATION_MS);
        }

        public void hide(final int currentGeneration) {
            // Stale timers and already hidden banners are ignored.
            if (currentGeneration != generation || banner.getVisibility() != View.VISIBLE) {
                return;
            }
            banner.animate().cancel();
            banner
                .animate()
                .alpha(0f)
                .translationY(hiddenTranslation)
                .setDuration(220L)
                .withEndAction(() -> hideIfCurrentGeneration(currentGeneration))
                .start();
        }

        public static void onSlideEnd(final BannerState banner, final int currentGeneration) {
            banner.hideIfCurrentGeneration(currentGeneration);
        }

        /**
         * A show during the fade changes generation, so the ending fade no longer hides the new
         * message.
         */
        private void hideIfCurrentGeneration(final int currentGeneration) {
            if (currentGeneration != generation) {
                return;
            }
            banner.setVisibility(View.GONE);
        }

        public void dismiss() {
            // Bumping generation voids any pending hide and fade end action; the banner disappears
            // at once without animation.
            generation++;
            if (hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
                hideRunnable = null;
            }
            banner.animate().cancel();
            banner.setVisibility(View.GONE);
        }
    }
}
