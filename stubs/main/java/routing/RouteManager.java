/*
 * Stand-in for androidx.mediarouter's MediaRouter (androidx.mediarouter is served by no registry here): the
 * routes published in this process (the Cast stand-in publishes its one device, before any chooser is shown),
 * and the callbacks told when a route matching their selector is picked. One instance per application.
 */
package routing;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RouteManager {
    public abstract static class Callback {
        public abstract void onRouteSelected(RouteManager router, Route route);
    }

    public static final class Route {
        public final String name;
        public final List<String> categories;

        public Route(String name, List<String> categories) {
            this.name = name;
            this.categories = new ArrayList<>(categories);
        }
    }

    private static RouteManager instance;

    private final Context context;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<>();

    private RouteManager(Context context) {
        this.context = context;
    }

    /**
     * Any thread may call this here, unlike MediaRouter, which throws when called off the main
     * thread.
     */
    public static synchronized RouteManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new RouteManager(app);
        }
        return instance;
    }

    /** Adds (or re-adds with a new selector) a callback; flags are not used by this stand-in. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void addRoute(Route route) {
        routes.add(route);
    }

    public List<Route> getRoutes(MediaRouteSelector selector) {
        List<Route> matching = new ArrayList<>();
        for (Route route : routes) {
            if (selector.matches(route)) matching.add(route);
        }
        return matching;
    }

    /** Picks a route: every callback whose selector matches it is told. */
    public void selectRoute(Route route) {
        for (Map.Entry<Callback, MediaRouteSelector> e : new ArrayList<>(callbacks.entrySet())) {
            if (e.getValue().matches(route)) {
                e.getKey().onRouteSelected(this, route);
            }
        }
    }
}
