/*
 * Hosts the Cordova WebView in an immersive, keep-screen-on, full-screen window and routes every
 * key event between the WebView and a shared media player held in the static Plugin.player.
 * onCreate sets up the window and posts the WebView start until after the first frame.
 * makeWebViewEngine installs a custom client and a JavaScript bridge that shows and hides the soft
 * keyboard. dispatchKeyEvent picks one of three listeners, depending on whether a live player, a
 * VOD or replay dialog, or neither is shown. Those listeners turn colour keys and long presses of
 * back or enter into page events, and replay short taps to the WebView. Lifecycle callbacks
 * forward pause, resume, configuration and picture-in-picture changes to the player and close it
 * on destroy.
 */
package com.caltator;

import android.content.Context;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.galrezo.cordova.plugins.mkEXO.Plugin;
import com.galrezo.cordova.plugins.mkEXO.cordova.MySystemWebViewClient;
import com.galrezo.cordova.plugins.mkEXO.mkPlayer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity  implements View.OnClickListener {

    /**
     * Delay in milliseconds before a lone DOWN press in the VOD dialog is forgotten; _resetNbrOk
     * uses it to zero the player's press count.
     */
    private static final int TIME_TO_WAIT = 1500; // 1,5 secondes

    /**
     * Last task posted to handlerOverlay, held only until onDestroy drops the reference.
     */
    private Runnable runnableOverlay;
    private final Handler handlerOverlay = new Handler(Looper.getMainLooper());

    /**
     * Down time of the last non-back press. It is compared with SystemClock.uptimeMillis on
     * release to tell taps of 400 ms or less from holds.
     */
    private long startTime = 0;
    /**
     * Set by longPressedRunnable once back has stayed down for 1000 ms. The back release reads and
     * clears it to treat that release as a long press.
     */
    private boolean isLongPressHandlerActivated = false;
    private final Handler longPressHandler = new Handler(Looper.getMainLooper());
    Runnable longPressedRunnable = new Runnable() {
        @Override
        public void run() {
            isLongPressHandlerActivated  = true;
        }
    };

    /**
     * Same scheme as the back flag, for enter and DPAD center: the runnable sets it after 1000 ms
     * held, and the release consumes it.
     */
    private boolean isLongPressEntreHandlerActivated = false;
    private final Handler longPressEntreHandler = new Handler(Looper.getMainLooper());
    Runnable longPressedEntreRunnable = new Runnable() {
        @Override
        public void run() {
            isLongPressEntreHandlerActivated  = true;
        }
    };

    /**
     * Guards demarrerWebView so the launch URL is loaded only once.
     */
    private boolean webViewDemarre = false;

    @Override
    public void onClick(View v){
        System.out.println(v.getId());
    }

    /**
     * Arms a 1.5 s timer that zeroes the player's DOWN press count. Removing all earlier callbacks
     * first means each new press restarts the window instead of stacking timers. The player is
     * captured now, so the reset targets the player that was current when the timer was armed.
     */
    private void _resetNbrOk() {
        mkPlayer player = Plugin.player;

        runnableOverlay = () -> resetPlayerOk(player);

        handlerOverlay.removeCallbacksAndMessages(null);
        handlerOverlay.postDelayed(runnableOverlay, TIME_TO_WAIT);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Plugin.applyInitialOrientation(this);

        // Vérifiez si l'application doit démarrer en arrière-plan
        BaseBundle extras = getIntent().getExtras();
        // cdvStartInBackground asks for a hidden start; moveTaskToBack(true) moves the whole task
        // behind others even if this activity is not the task root.
        if (extras != null) {
            if (extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        }

        // Permet de forcer la webview à couvrir jusqu'au bord inférieur
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        // Cutout mode exists only from API 28. Short-edges lets content extend into a notch on the
        // short screen edges.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Active le mode immersif
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Garde l'écran allumé
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setKeepScreenOn(true);

        // Installer le gestionnaire de retour AndroidX
        installerRetourSysteme();

        // Démarrer la WebView après le rendu du premier frame
        getWindow().getDecorView().post(this::demarrerWebView);
    }

    @Override
    public CordovaWebViewEngine makeWebViewEngine() {
        // Builds the engine Cordova would build from its preferences. The custom client and the
        // AndroidKeyboard bridge are added only when it is the system engine with a SystemWebView;
        // otherwise the engine is returned unchanged.
        CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(this, preferences);
        if (engine.getView() instanceof SystemWebView && engine instanceof SystemWebViewEngine) {
            ((SystemWebView) engine.getView()).setWebViewClient(new MySystemWebViewClient((SystemWebViewEngine) engine));
            ((SystemWebView) engine.getView()).addJavascriptInterface(new KeyboardBridge(), "AndroidKeyboard");
        }
        return engine;
    }

    /**
     * Exposed to page JavaScript as the AndroidKeyboard object. JavaScript interface calls arrive
     * on a WebView background thread, so each entry point hops to the UI thread before touching
     * views.
     */
    public class KeyboardBridge {
        // Cache le clavier et évite/réactive le focus (Android TV/Fire TV)
        @JavascriptInterface
        public void hide() {
            runOnUiThread(this::hideKeyboard);
        }

        // Réactive le focus et affiche le clavier
        @JavascriptInterface
        public void show() {
            runOnUiThread(this::showKeyboard);
        }

        /**
         * Clears focus and makes the view unfocusable in both key and touch mode, so navigation
         * cannot land on it until showKeyboard restores focusability.
         */
        static void disableFocus(View v) {
            v.clearFocus();
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }

        /**
         * Hides the keyboard through the WebView's window token. On Android TV or Fire TV it also
         * drops focus 100 ms later, after the hide request has been sent.
         */
        void hideKeyboard() {
            View v = appView != null ? appView.getView() : null;
            if (v != null) {
                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (isAndroidTV(MainActivity.this) || isFireTV()) {
                    v.postDelayed(() -> disableFocus(v), 100);
                }
            }
        }

        private void showSoftInput(View v) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }

        /**
         * Restores focusability and requests focus first. The keyboard is asked for 150 ms later
         * because showSoftInput acts on the view that holds focus.
         */
        void showKeyboard() {
            View v = appView != null ? appView.getView() : null;
            if (v != null) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                v.postDelayed(() -> showSoftInput(v), 150);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Plugin.player is a shared static that is null whenever no player is open, so every
        // forward here is null-checked.
        mkPlayer player = Plugin.player;
        if (player != null) player.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        mkPlayer player = Plugin.player;
        if (player != null) {
            player.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels all three timers first so none fires into the player or the flags after the
        // activity is gone.
        handlerOverlay.removeCallbacksAndMessages(null);
        longPressHandler.removeCallbacksAndMessages(null);
        longPressEntreHandler.removeCallbacksAndMessages(null);
        runnableOverlay = null;

        mkPlayer player = Plugin.player;
        if (player != null) {
            // Close errors are swallowed so super.onDestroy still runs. The static is cleared so
            // later code does not see a closed player.
            try { player.close(); } catch (Throwable ignored) {}
            Plugin.player = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // In picture-in-picture the activity is paused but still visible, so the player is not
        // paused.
        if (isInPictureInPictureMode()) return;
        mkPlayer player = Plugin.player;
        if(player!=null)player.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mkPlayer player = Plugin.player;
        if(player!=null) {
            player.onResume();
        } else {
            // With no player open, Plugin's base orientation is applied instead.
            Plugin.applyBaseOrientation(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trim levels are ordered ints, so >= RUNNING_LOW also matches the critical, UI-hidden and
        // background levels. At those levels the WebView's find-in-page matches are cleared, and
        // any error is ignored.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            try {
                if (appView != null) {
                    View v = appView.getView();
                    if (v instanceof WebView) {
                        ((WebView) v).clearMatches();
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        mkPlayer player = Plugin.player;
        if (player != null && player.getDialog() != null) {
            // Leaving via home or recents while a fullscreen player dialog is open enters
            // picture-in-picture, except when the player reports Android TV. Failures are ignored.
            if (player.isFullscreen() && !player.isAndoirdTV()) {
                try {
                    player.enterPictureInPicture();
                } catch (Throwable ignored) {}
            }
        }
    }

    private boolean isFireTV() {
        // Any device whose manufacturer is Amazon, compared case-insensitively, counts as Fire TV.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    private boolean isAndroidTV(Context con) {
        // Television UI mode from UiModeManager is taken to mean Android TV.
        int uiMode = ((android.app.UiModeManager) con.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType();
        return uiMode == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Fires a named document event through Cordova's core plugin. It requires appView and that
     * plugin to exist, since neither is null-checked.
     */
    public void sendJavascriptEvent(String event) {
        ((CoreAndroid) appView.getPluginManager().getPlugin(CoreAndroid.PLUGIN_NAME)).fireJavascriptEvent(event);
    }

    /* ========================================================== */
    /* ===================== CONSTANTES UTILITÉS =================*/
    /* ========================================================== */

    private static boolean isEnterKey(int k) {
        return k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER;
    }

    private static boolean isDpadKey(int k) {
        return k == KeyEvent.KEYCODE_DPAD_LEFT
                || k == KeyEvent.KEYCODE_DPAD_RIGHT
                || k == KeyEvent.KEYCODE_DPAD_UP
                || k == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    private static boolean isVolumeKey(int k) {
        return k == KeyEvent.KEYCODE_VOLUME_UP
                || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    /* ========================================================== */
    /* ====================== TOUCHE RETOUR ======================*/
    /* ========================================================== */

    private void installerRetourSysteme() {
        // Registered enabled and tied to this activity's lifecycle. While appView exists the
        // callback returns without acting, so the press stops here. If appView is null, the
        // callback disables itself and re-dispatches, letting the press reach the next callback or
        // the default behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (appView == null) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
            }
        });
    }

    /* ========================================================== */
    /* ====================== DISPATCH KEY =======================*/
    /* ========================================================== */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Read once, so all three route checks see the same player even if the static changes.
        mkPlayer player = Plugin.player;

        // Three routes: the live player's layout, a VOD or replay dialog, or the WebView when no
        // player is shown.
        if (player!=null && player.isLiveShown() && !player.isVodPlayer() && !player.isReplay()) {
            return listenerDialog(event, player);
        } else if (player!=null && player.getDialog() != null && ( player.isVodPlayer() || player.isReplay() )) {
            // Needs both a dialog and VOD or replay mode. A player with neither a live view nor
            // such a dialog falls through to the WebView route.
            return listenerVodDialog(event,player);
        } else {
            return listnerWebview(event,player);
        }
    }

    /* ========================================================== */
    /* ====================== LISTENERS ==========================*/
    /* ========================================================== */

    private boolean listenerVodDialog(KeyEvent event,mkPlayer player) {
        int keyCode = event.getKeyCode();

        // The player's own TV key handling runs first, and any event it handles is consumed before
        // the rules below.
        if(player.handleVodTvKeyEvent(event))return true;

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A back held long enough for the system to flag a long press finishes the whole
            // activity.
            if (event.isLongPress()) {
                finish();
                return true;
            }
        }

        // A short back closes the player on its release and clears the reference, so the next
        // events take the WebView route; a held back reaches the long press above first.
        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isLongPress() && event.getAction() == KeyEvent.ACTION_UP) {
            try{player.close();}catch(Throwable t){}
            Plugin.player = null;
            return true;
        }

        // Volume keys take the normal activity dispatch so system volume still works.
        if (isVolumeKey(keyCode)) return super.dispatchKeyEvent(event);

        // UP hides the controller, opens the menu and clears any half-finished double-DOWN count.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
            player.hideController(true);
            player.showMenu();
            player.downPressCount = 0;
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                if (!player.menuDialogHasDisplayed()) {
                    player.showController();
                    // The first DOWN press shows the controls and a hint, and a second press
                    // within 1.5 s opens the menu. For example, presses at 0 s and 1.0 s give a count of 2
                    // and open the menu, while presses at 0 s and 2 s show the hint twice.
                    player.downPressCount++;

                    if (player.downPressCount > 1) {
                        player.hideController(true);
                        player.showMenu();
                        player.downPressCount = 0;
                    } else {
                        player.showToast("Click again to display the settings");
                        // If no second press comes, _resetNbrOk zeroes the count 1.5 s later.
                        _resetNbrOk();
                    }
                }
            } catch (Exception ignored) {}
            return false;
        }

        // LEFT and RIGHT seek, then show the controls. Exceptions from the player are ignored.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                player.rewind();
                player.showController();
            } catch (Exception ignored) {}
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                player.fastForward();
                player.showController();
            } catch (Exception ignored) {}
            return false;
        }

        // Back and escape DOWN events are not consumed here; back is acted on at its release,
        // above.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_ESCAPE && event.getAction() == KeyEvent.ACTION_DOWN) return false;

        // Enter and DPAD center both show the controls and call playPause.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                player.showController();
                player.playPause();
            } catch (Exception ignored) {}
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                player.showController();
                player.playPause();
            } catch (Exception ignored) {}
            return false;
        }

        // Play, pause and play/pause media keys all call the same playPause, so the player alone
        // decides what each key does.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && event.getAction() == KeyEvent.ACTION_DOWN) {
            player.playPause();
            player.showController();
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && event.getAction() == KeyEvent.ACTION_DOWN) {
            player.playPause();
            player.showController();
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && event.getAction() == KeyEvent.ACTION_DOWN) {
            player.playPause();
            player.showController();
            return false;
        }

        // Skip and step keys map to the same rewind and fast-forward as the D-pad.
        if ((keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD) && event.getAction() == KeyEvent.ACTION_DOWN) {
            player.rewind();
            player.showController();
            return false;
        }

        if ((keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD) && event.getAction() == KeyEvent.ACTION_DOWN) {
            player.fastForward();
            player.showController();
            return false;
        }

        // Every key or release not matched above is consumed.
        return true;
    }

    private boolean listenerDialog(KeyEvent event,mkPlayer player) {
        // Read at entry; a URL containing /live selects the back replay below.
        String url = appView.getUrl();
        int keyCode = event.getKeyCode();

        if (isVolumeKey(keyCode)) return super.dispatchKeyEvent(event);

        // D-pad DOWN events are resent to the WebView as fresh events with repeat count 0, and
        // consumed. D-pad releases continue below.
        if (isDpadKey(keyCode) && event.getAction() == KeyEvent.ACTION_DOWN) {
            appView.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            return true;
        }

        // Releasing RIGHT while fullscreen opens the player menu unless it is already showing.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_UP && player.isFullscreen()) {
            try {
                if (!player.menuDialogHasDisplayed()) {
                    player.showMenu();
                }
            } catch (Exception e) {
            }
            return true;
        }

        // On a colour-key release while fullscreen, fullscreen is left first, then the matching
        // event goes to the page. A colour-key DOWN falls through to the tap handling at the end.
        if (keyCode == KeyEvent.KEYCODE_PROG_RED
                || keyCode == KeyEvent.KEYCODE_PROG_GREEN
                || keyCode == KeyEvent.KEYCODE_PROG_BLUE
                || keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {

            if (player.isFullscreen() && event.getAction() == KeyEvent.ACTION_UP) {
                player.toggleFullscreen();
            }

            if (keyCode == KeyEvent.KEYCODE_PROG_YELLOW && event.getAction() == KeyEvent.ACTION_UP) {
                sendJavascriptEvent("yellowbutton");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PROG_GREEN && event.getAction() == KeyEvent.ACTION_UP) {
                sendJavascriptEvent("greenbutton");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PROG_BLUE && event.getAction() == KeyEvent.ACTION_UP) {
                sendJavascriptEvent("bleubutton");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PROG_RED && event.getAction() == KeyEvent.ACTION_UP) {
                sendJavascriptEvent("redbutton");
                return true;
            }
        }

        // Back DOWN arms a 1 s timer; if it fires before the release, that release counts as a
        // long press. Repeated DOWNs post more copies, and removeCallbacks on release removes them
        // all.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                longPressHandler.postDelayed(longPressedRunnable, 1000);
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                longPressHandler.removeCallbacks(longPressedRunnable);
                // A long back closes the player, sends gohome to the page and leaves fullscreen,
                // in that order.
                if (isLongPressHandlerActivated) {
                    isLongPressHandlerActivated = false;
                    player.close();
                    sendJavascriptEvent("gohome");
                    player.setFullscreen(false);
                    return true;
                }
            }
        }

        // Enter and DPAD center use the same 1 s scheme; a long press sends yellowbutton instead
        // of the tap handling below.
        if (event.getAction() == KeyEvent.ACTION_DOWN && isEnterKey(keyCode)) {
            longPressEntreHandler.postDelayed(longPressedEntreRunnable, 1000);
        }

        if (event.getAction() == KeyEvent.ACTION_UP && isEnterKey(keyCode)) {
            longPressEntreHandler.removeCallbacks(longPressedEntreRunnable);

            if (isLongPressEntreHandlerActivated) {
                isLongPressEntreHandlerActivated = false;
                sendJavascriptEvent("yellowbutton");
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isLongPress()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // On a /live page a short back release is replayed to the WebView as a DOWN/UP
                // pair. On other pages it reaches the final return and is consumed.
                if (url != null && url.indexOf("/live") != -1) {
                    appView.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    appView.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                    return true;
                }
            }
        }

        // Other keys are replayed only as taps. DOWN records its down time and is consumed, and on
        // release a press of 400 ms or less is sent to the WebView as a DOWN/UP pair. For example,
        // DOWN at 10000 ms and UP at 10300 ms gives 300 and is replayed, while a 600 ms hold is
        // dropped.
        if (keyCode != KeyEvent.KEYCODE_BACK && !event.isLongPress()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                startTime = event.getDownTime();
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                long endTime = SystemClock.uptimeMillis();
                long elapsedTime = endTime - startTime;
                if (elapsedTime <= 400) {
                    appView.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    appView.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                }
                return true;
            }
        }

        return true;
    }

    private boolean listnerWebview(KeyEvent event,mkPlayer player) {
        int keyCode = event.getKeyCode();

        // With no WebView view, every event is consumed and ignored.
        if (appView != null && appView.getView() != null)
        {
            View view = appView.getView();
            String url = appView.getUrl();

            if (isVolumeKey(keyCode)) return super.dispatchKeyEvent(event);

            if (isDpadKey(keyCode) && event.getAction() == KeyEvent.ACTION_DOWN) {
                view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                return true;
            }

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    longPressHandler.postDelayed(longPressedRunnable, 1000);
                }
            }

            // Unlike the live route, a long back here only sends gohome and does not touch the
            // player.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    longPressHandler.removeCallbacks(longPressedRunnable);
                    if (isLongPressHandlerActivated) {
                        isLongPressHandlerActivated = false;
                        sendJavascriptEvent("gohome");
                        return true;
                    }
                }
            }

            // Colour-key releases become page events. Their DOWNs fall to the final return and are
            // consumed.
            if (keyCode == KeyEvent.KEYCODE_PROG_RED
                    || keyCode == KeyEvent.KEYCODE_PROG_GREEN
                    || keyCode == KeyEvent.KEYCODE_PROG_BLUE
                    || keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {

                if (keyCode == KeyEvent.KEYCODE_PROG_YELLOW && event.getAction() == KeyEvent.ACTION_UP)
                    sendJavascriptEvent("yellowbutton");

                if (keyCode == KeyEvent.KEYCODE_PROG_GREEN && event.getAction() == KeyEvent.ACTION_UP)
                    sendJavascriptEvent("greenbutton");

                if (keyCode == KeyEvent.KEYCODE_PROG_BLUE && event.getAction() == KeyEvent.ACTION_UP)
                    sendJavascriptEvent("bleubutton");

                if (keyCode == KeyEvent.KEYCODE_PROG_RED && event.getAction() == KeyEvent.ACTION_UP)
                    sendJavascriptEvent("redbutton");
            } else {
                // Back DOWN with repeat count 0 or 1 is replayed at once as a DOWN/UP pair, so
                // back acts on press rather than release. Because the 1 s timer was also armed
                // above, a held back acts once on press and then sends gohome on release.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() <= 1) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, event.getKeyCode()));
                        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, event.getKeyCode()));
                        return true;
                    }
                }

                if (event.getAction() == KeyEvent.ACTION_DOWN && isEnterKey(keyCode)) {
                    longPressEntreHandler.postDelayed(longPressedEntreRunnable, 1000);
                }

                if (event.getAction() == KeyEvent.ACTION_UP && isEnterKey(keyCode)) {
                    longPressEntreHandler.removeCallbacks(longPressedEntreRunnable);
                    if (isLongPressEntreHandlerActivated) {
                        isLongPressEntreHandlerActivated = false;
                        // The long-press event depends on the page: URLs containing movie, series,
                        // live or replay get yellowbutton, and URLs containing /info get
                        // redbutton. A URL matching both lists takes the first. Others get
                        // nothing, though the release is still consumed.
                        if(url != null && (url.indexOf("movie") != -1 || url.indexOf("series") != -1 || url.indexOf("live") != -1 || url.indexOf("replay") != -1)){
                            sendJavascriptEvent("yellowbutton");
                        } else if(url != null && url.indexOf("/info") != -1){
                            sendJavascriptEvent("redbutton");
                        }
                        return true;
                    }
                }

                // Same 400 ms tap replay as the live route. Back releases are excluded because
                // back already acted on its DOWN.
                if (!event.isLongPress() && event.getAction() == KeyEvent.ACTION_DOWN) {
                    startTime = event.getDownTime();
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_BACK && !event.isLongPress()) {
                    long endTime = SystemClock.uptimeMillis();
                    long elapsedTime = endTime - startTime;

                    if (elapsedTime <= 400) {
                        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, event.getKeyCode()));
                        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, event.getKeyCode()));
                    }

                    return true;
                }
            }

            return true;
        } else return true;
    }

    /**
     * Runs from the post in onCreate after the first frame, and is skipped if the activity is
     * already finishing. It loads the launch URL, then calls the WebView's start and resume
     * handlers directly with keepRunning.
     */
    void demarrerWebView() {
        if (webViewDemarre || isFinishing()) return;
        webViewDemarre = true;
        loadUrl(this.launchUrl);
        if (this.appView != null) {
            this.appView.handleStart();
            this.appView.handleResume(this.keepRunning);
        }
    }

    /**
     * Called by the overlay timer; a player that was null when the timer was armed is ignored.
     */
    static void resetPlayerOk(mkPlayer player){
        if(player != null) player.downPressCount = 0;
    }

}
