package ui.transition;

import android.graphics.drawable.Drawable;

import binding.ViewTarget;

import com.bumptech.glide.request.animation.DrawableCrossFadeViewAnimation;

/**
 * Cross-fades from the drawable the view shows to the new one over 300 ms, through Glide's
 * DrawableCrossFadeViewAnimation; when the view shows nothing yet, the wrapped transition runs instead.
 */
public final class CrossFadeTransition implements Transition {
    private final DrawableCrossFadeViewAnimation<Drawable> crossFade;

    public CrossFadeTransition(final Transition firstTransition) {
        this.crossFade = new DrawableCrossFadeViewAnimation<Drawable>(
                (current, adapter) -> firstTransition.apply(current, (ViewTarget) adapter), 300);
    }

    /** True when it cross-faded; false when the wrapped transition ran. */
    @Override
    public boolean apply(Object obj, ViewTarget target) {
        return crossFade.animate((Drawable) obj, target);
    }
}
