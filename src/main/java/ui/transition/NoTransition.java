/*
 * A transition whose apply does nothing and returns false; it also holds the shared no-op instance
 * and one shared FadeTransition.
 */
package ui.transition;

import com.bumptech.glide.request.animation.GlideAnimation;

/**
 * No-op transition, with shared no-op and fade instances.
 */
public final class NoTransition implements Transition {
    public static final NoTransition NO_OP = new NoTransition();
    public static final FadeTransition FADE = new FadeTransition();

    @Override
    public final boolean apply(Object obj, GlideAnimation.ViewAdapter target) {
        return false;
    }
}
