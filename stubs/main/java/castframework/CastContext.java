/*
 * Stand-in for the Cast SDK's CastContext (Google's Cast SDK is served by no registry). getInstance reads the
 * OptionsProvider named in the manifest's meta-data OPTIONS_PROVIDER_CLASS_NAME, takes its CastOptions and
 * publishes one in-process cast device as a route supporting the options' receiver app; picking that route
 * starts a session in the session manager. One instance per application.
 */
package castframework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import castmedia.MediaControlIntents;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

import java.util.Collections;
import java.util.List;

import routing.MediaRouteSelector;
import routing.RouteManager;

/**
 * Builds one context per application context and hands route picks to its session manager;
 * getInstance here runs on any thread, unlike the Cast SDK's CastContext, which throws
 * IllegalStateException when getInstance is called off the main thread.
 */
public final class CastContext {
    static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    static final String DEVICE_NAME = "In-process cast device";

    private static CastContext instance;

    public final SessionManager sessionManager;
    private final Context context;

    private CastContext(Context context, CastOptions options) {
        this.context = context;
        this.sessionManager = new SessionManager(options.receiverApplicationId);
        String category = MediaControlIntents.categoryFor(options.receiverApplicationId);
        List<String> categories = Collections.singletonList(category);
        RouteManager router = RouteManager.getInstance(context);
        router.addCallback(new MediaRouteSelector(new Bundle(), categories), new RouteManager.Callback() {
            @Override
            public void onRouteSelected(RouteManager manager, RouteManager.Route route) {
                sessionManager.startSession(route);
            }
        }, 0);
        router.addRoute(new RouteManager.Route(DEVICE_NAME, categories));
    }

    public static synchronized CastContext getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new CastContext(app, readOptions(app));
        }
        return instance;
    }

    private static CastOptions readOptions(Context app) {
        String name;
        try {
            ApplicationInfo info = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            name = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to read the application's meta-data", e);
        }
        if (name == null) {
            throw new IllegalStateException("No OptionsProvider named in the manifest's meta-data " + OPTIONS_PROVIDER_KEY);
        }
        try {
            OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create OptionsProvider " + name, e);
        }
    }
}
