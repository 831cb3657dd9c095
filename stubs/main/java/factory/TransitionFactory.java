/* Stand-in for Glide 3's GlideAnimationFactory under the name TransitionSelector takes its transitions
 * from: builds the transition for a resource, given whether it came from the memory cache and whether it is
 * the first resource. */
package factory;

import ui.transition.Transition;

public interface TransitionFactory {
    Transition createTransition(boolean isFromMemoryCache, boolean isFirstResource);
}
