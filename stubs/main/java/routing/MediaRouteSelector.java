/*
 * Stand-in for androidx.mediarouter's MediaRouteSelector (androidx.mediarouter is served by no registry here):
 * the control categories a route must support to be offered. Two selectors are equal when their categories are.
 * The bundle the code also gives (the same categories) is not kept.
 */
package routing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    /** Selects no route: the chooser's selector until it is given one. */
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(new Bundle(), Collections.emptyList());

    private final List<String> categories;

    public MediaRouteSelector(Bundle bundle, List<String> categories) {
        this.categories = new ArrayList<>(categories);
    }

    /** A route matches when it supports one of the selector's categories. */
    public boolean matches(RouteManager.Route route) {
        for (String category : categories) {
            if (route.categories.contains(category)) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector && categories.equals(((MediaRouteSelector) o).categories);
    }

    @Override
    public int hashCode() {
        return categories.hashCode();
    }
}
