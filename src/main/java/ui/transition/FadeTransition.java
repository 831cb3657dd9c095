/*
 * Acts as both a provider and a transition. selectTransition always returns the shared no-op, and
 * apply clears any running animation on the target's view, then fades it from alpha 0 to 1 over
 * 300 ms. A null view is skipped, and apply always returns false.
 */
package ui.transition;

import android.view.View;
import android.view.animation.AlphaAnimation;

import com.bumptech.glide.request.animation.GlideAnimation;

/**
 * Fades the target view in over 300 ms.
 */
public final class FadeTransition implements TransitionProvider, Transition {
    @Override
    public Transition selectTransition(boolean isFromMemoryCache, boolean isFirstResource) {
        return NoTransition.NO_OP;
    }

    @Override
    public boolean apply(Object obj, GlideAnimation.ViewAdapter target) {
        View view = target.getView();
        if (view != null) {
            view.clearAnimation();
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(300L);
            view.startAnimation(alphaAnimation);
        }
        return false;
    }
}
