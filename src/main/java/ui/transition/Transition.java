package ui.transition;

import com.bumptech.glide.request.animation.GlideAnimation;

/**
 * Applies a transition for an item to a view target.
 */
public interface Transition {
    /**
     * Applies a transition to the target for the given item; returns a boolean result.
     */
    boolean apply(Object obj, GlideAnimation.ViewAdapter target);
}
