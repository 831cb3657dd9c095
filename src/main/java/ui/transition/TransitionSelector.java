package ui.transition;

import factory.TransitionFactory;

/**
 * Returns no transition when the first flag is set; otherwise a cached wrapper
 * around the factory's transition, one for each value of the second flag.
 */
public final class TransitionSelector implements TransitionProvider {
    public Object provider;
    public Object cachedWithFlag;
    public Object cachedWithoutFlag;

    @Override
    public final Transition selectTransition(boolean noTransition, boolean variant) {
        // The first flag short-circuits the factory, so nothing is created or cached.
        if (noTransition) {
            return NoTransition.NO_OP;
        }
        CrossFadeTransition objectAdapter;
        // Provider must be a TransitionFactory; otherwise the cast throws ClassCastException.
        TransitionFactory transitionFactory = (TransitionFactory) this.provider;
        if (variant) {
            // Lazily built once per flag value; later calls reuse the same wrapper.
            if (this.cachedWithFlag == null) {
                // The factory always receives false as its first argument here; only the second
                // flag varies.
                Transition transition = transitionFactory.createTransition(false, true);
                this.cachedWithFlag = new CrossFadeTransition(transition);
            }
            objectAdapter = (CrossFadeTransition) this.cachedWithFlag;
        } else {
            if (this.cachedWithoutFlag == null) {
                Transition transition = transitionFactory.createTransition(false, false);
                this.cachedWithoutFlag = new CrossFadeTransition(transition);
            }
            objectAdapter = (CrossFadeTransition) this.cachedWithoutFlag;
        }
        return objectAdapter;
    }
}
