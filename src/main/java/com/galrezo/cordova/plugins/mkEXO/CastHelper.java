/*
 * Connects the activity to Cast: the constructor obtains the Cast context, session manager and a
 * route selector for one receiver category, and a failure leaves the remaining ones null. onResume
 * attaches a session listener and reads the current session, onPause detaches it, and the listener
 * keeps currentSession, the cast button tint and the Callback in step. toggleCast ends a connected
 * session or opens the route chooser, and loadMedia sends a stream with title, optional icon and
 * start position to the connected receiver.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.ImageButton;

import binder.BinderProxy;

import castclient.LoadRequest;
import castclient.MediaClient;

import castframework.CastContext;
import castframework.CastSession;
import castframework.ListenerStub;
import castframework.Session;
import castframework.SessionListener;
import castframework.SessionManager;
import castframework.SessionManagerInterface;

import castimages.WebImage;

import castmedia.MediaControlIntents;
import castmedia.MediaLoadOptions;
import castmedia.MediaMetadata;

import checks.ThreadChecks;

import com.google.android.gms.cast.MediaInfo;

import java.util.ArrayList;

import routing.MediaRouteSelector;
import routing.RouteManager;

/**
 * CastHelper — intégration Chromecast.
 */
public class CastHelper {
    private static final String TAG = "CastHelper";

    public interface Callback {
        void onCastConnected();
        void onCastDisconnected();
    }

    public interface MessageCallback {
        void showMessage(String text);
    }

    private final Activity activity;
    private final MessageCallback messageCallback;
    /**
     * Null if initialisation failed; isAvailable and showRouteChooser test it.
     */
    private CastContext castContext;
    private SessionManager sessionManager;
    private MediaRouteSelector routeSelector;
    /**
     * Set only by onResume and the session listener; isConnected reads it.
     */
    private CastSession currentSession;
    private ImageButton castButton;
    private Callback callback;

    // =========================================================
    //   CONSTRUCTEUR
    // =========================================================

    public CastHelper(Activity activity, MessageCallback messageCallback) {
        this.activity = activity;
        this.messageCallback = messageCallback;

        // Any exception is logged and swallowed; if it occurs after getInstance, castContext stays
        // set while sessionManager or routeSelector stay null, so isAvailable can be true while
        // the route chooser still reports Cast as unavailable.
        try {
            castContext = CastContext.getInstance(activity);
            ThreadChecks.requireMainThread();
            sessionManager = castContext.sessionManager;

            String category = MediaControlIntents.categoryFor("CC1AD845");
            // A null category throws into the catch below, leaving routeSelector null.
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            ArrayList<String> categories = new ArrayList<>();
            // The list is new, so the category is always added and is its only entry.
            if (!categories.contains(category)) {
                categories.add(category);
            }
            Bundle bundle = new Bundle();
            // The bundle carries the same list under controlCategories alongside it in the
            // selector.
            bundle.putStringArrayList("controlCategories", categories);
            routeSelector = new MediaRouteSelector(bundle, categories);

        } catch (Exception e) {
            Log.w(TAG, "Cast non disponible : " + e.getMessage());
        }
    }

    /** Constructeur de commodité sans messageCallback (repli sur AppMessageBanner) */
    public CastHelper(Activity activity) {
        this(activity, null);
    }

    // =========================================================
    //   API PUBLIQUE
    // =========================================================

    public boolean isAvailable() {
        return castContext != null;
    }

    public boolean isConnected() {
        // Needs both a stored session and that session reporting itself connected.
        return currentSession != null && currentSession.isConnected();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setCastButton(ImageButton button) {
        this.castButton = button;
        // The tint is applied as soon as a button is attached.
        updateButton();
    }

    public void onResume() {
        if (sessionManager != null) {
            sessionManager.addListener(sessionListener);
            ThreadChecks.requireMainThread();
            // The session is read again because start or end events while paused were missed with
            // the listener detached; a non-Cast session counts as none.
            Session session = sessionManager.getCurrentSession();
            currentSession = session instanceof CastSession ? (CastSession) session : null;
            updateButton();
        }
    }

    public void onPause() {
        if (sessionManager != null) {
            SessionListener<CastSession> listener = sessionListener;
            ThreadChecks.requireMainThread();
            if (listener != null) {
                // The listener is removed through the session manager's binder service; a
                // RemoteException is only logged, naming removeSessionManagerListener, so onPause
                // does not throw for it.
                try {
                    BinderProxy service = sessionManager.service;
                    ListenerStub stub = new ListenerStub(listener);
                    Parcel parcel = service.obtainRequest();
                    com.google.android.gms.internal.cast.u_2.d(parcel, stub);
                    service.transact(parcel, 3);
                } catch (RemoteException e) {
                    Object[] args = {"removeSessionManagerListener", SessionManagerInterface.class.getSimpleName()};
                    SessionManager.LOG.warn(e, "Unable to call %s on %s.", args);
                }
            }
        }
    }

    // Task bridges for CastHelperTask: opcode 0 updates the button tint, any other shows the route chooser.
    public static void runDeferredUpdate(CastHelper helper) {
        helper.updateButton();
    }

    public static void runDeferredRouteChooser(CastHelper helper) {
        helper.showRouteChooser();
    }

    public void stopCasting() {
        if (sessionManager != null) {
            // currentSession is not cleared here; it changes only in the listener callbacks or
            // onResume.
            sessionManager.endCurrentSession(true);
        }
    }

    /** Affiche le picker Chromecast ou coupe la session existante */
    public void toggleCast() {
        // Connected: the session is ended; otherwise the chooser opens, or the unavailable message
        // shows when Cast did not initialise.
        if (isConnected()) {
            stopCasting();
        } else {
            showRouteChooser();
        }
    }

    /**
     * Charge un média sur Chromecast.
     * @param streamUrl URL du flux vidéo
     * @param title     Titre du média
     * @param iconUrl   URL de l'icône (facultatif, "null" ignoré)
     * @param positionMs Position initiale en ms
     */
    public void loadMedia(final Uri streamUrl, final String title, final String iconUrl, final long positionMs) {
        // Without a connected session the request is dropped silently.
        if (!isConnected()) return;
        try {
            MediaMetadata metadata = new MediaMetadata(1);
            // A null title is sent as an empty string.
            String titleStr = title != null ? title : "";
            MediaMetadata.requireStringKey("com.google.android.gms.cast.metadata.TITLE");
            metadata.data.putString("com.google.android.gms.cast.metadata.TITLE", titleStr);

            if (iconUrl != null && !iconUrl.isEmpty() && !iconUrl.equals("null")) {
                WebImage image = new WebImage(Uri.parse(iconUrl), 0, 0);
                metadata.images.add(image);
            }

            final String url = streamUrl.toString();
            // The content type comes from the URL text, e.g. a path ending in playlist.M3U8 gives
            // application/x-mpegurl.
            final String contentType = guessContentType(url);

            MediaInfo mediaInfo = new MediaInfo(url, 1, contentType, metadata, -1L, null, null, null, null, null,
                null, null, -1L, null, null, null, null);

            CastSession session = currentSession;
            ThreadChecks.requireMainThread();
            MediaClient client = session.mediaClient;
            // With no media client nothing is sent and no error is raised.
            if (client != null) {
                MediaLoadOptions loadOptions = new MediaLoadOptions(mediaInfo, null, Boolean.TRUE, positionMs, 1.0,
                    null, null, null, null, null, null, 0L);
                ThreadChecks.requireMainThread();
                // A client that is not ready reports a failed request instead of enqueuing;
                // nothing retries the load.
                if (!client.isReady()) {
                    MediaClient.failedRequest();
                } else {
                    MediaClient.enqueue(new LoadRequest(client, loadOptions, 1));
                }
            }

        } catch (Exception e) {
            // Errors are logged only; the caller gets no signal that the media did not load.
            Log.e(TAG, "loadMedia error", e);
        }
    }

    // =========================================================
    //   LISTENER SESSION
    // =========================================================

    private final SessionListener<CastSession> sessionListener = new SessionListener<CastSession>() {
        // Only started, resumed and ended update state; a failed start or resume leaves
        // currentSession and the button as they were.
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // The session is stored before updateButton, whose posted task reads isConnected.
            currentSession = session;
            updateButton();
            if (callback != null) callback.onCastConnected();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Clearing the session turns the button white and reports the disconnect.
            currentSession = null;
            updateButton();
            if (callback != null) callback.onCastDisconnected();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            currentSession = session;
            updateButton();
            if (callback != null) callback.onCastConnected();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    // =========================================================
    //   MÉTHODES PRIVÉES
    // =========================================================

    private String guessContentType(String url) {
        // Substrings are checked case-insensitively in order m3u8, mpd, ts, so an HLS URL whose
        // query mentions a .ts segment still maps to HLS; null or unmatched URLs default to
        // video/mp4.
        if (url == null) return "video/mp4";
        url = url.toLowerCase();
        if (url.contains(".m3u8")) return "application/x-mpegurl";
        if (url.contains(".mpd")) return "application/dash+xml";
        if (url.contains(".ts")) return "video/mp2t";
        return "video/mp4";
    }

    private void showRouteChooser() {
        if (castContext != null && routeSelector != null) {
            // The dialog is built on the UI thread; failures inside are logged, and the method
            // returns without the fallback message.
            activity.runOnUiThread(() -> {
                try {
                    androidx.mediarouter.app.e_2 dialog = new androidx.mediarouter.app.e_2(activity);
                    MediaRouteSelector selector = routeSelector;
                    // routeSelector is re-read when the task runs, and a null value throws into
                    // the catch.
                    if (selector == null) {
                        throw new IllegalArgumentException("selector must not be null");
                    }
                    // applique le sélecteur de routes au dialogue
                    if (!dialog.j.equals(selector)) {
                        dialog.j = selector;
                        if (dialog.w) {
                            RouteManager router = dialog.h;
                            androidx.mediarouter.app.b_2 routerCallback = dialog.i;
                            router.removeCallback(routerCallback);
                            router.addCallback(selector, routerCallback, 1);
                        }
                        dialog.h();
                    }
                    dialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "showRouteChooser error", e);
                }
            });
            return;
        }
        // messageCallback is preferred; without it the banner goes to the activity's content view
        // since no container is passed.
        if (messageCallback != null) {
            messageCallback.showMessage("Cast non disponible");
        } else {
            AppMessageBanner.show(activity, null, "Cast non disponible");
        }
    }

    private void updateButton() {
        if (castButton == null) return;
        // The colour is chosen when the task runs, so it reflects the connection state at that
        // moment: green when connected, white otherwise.
        activity.runOnUiThread(() -> {
            if (isConnected()) {
                castButton.setColorFilter(Color.parseColor("#4CAF50"));
            } else {
                castButton.setColorFilter(Color.WHITE);
            }
        });
    }
}
