package ui.transition;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.DrawableCrossFadeViewAnimation;
import com.bumptech.glide.request.animation.GlideAnimation;

/**
 * Cross-fades from the drawable the view shows to the new one over 300 ms, through Glide's
 * DrawableCrossFadeViewAnimation; when the view shows nothing yet, the wrapped transition runs instead.
 */
public final class CrossFadeTransition implements Transition {
    private final DrawableCrossFadeViewAnimation<Drawable> crossFade;

    public CrossFadeTransition(final Transition firstTransition) {
        this.crossFade = new DrawableCrossFadeViewAnimation<Drawable>(
                (current, adapter) -> firstTransition.apply(current, adapter), 300);
    }

    /** True when it cross-faded; false when the wrapped transition ran. */
    @Override
    public boolean apply(Object obj, GlideAnimation.ViewAdapter target) {
        return crossFade.animate((Drawable) obj, target);
    }
}
