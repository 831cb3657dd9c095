package ui.transition;

/**
 * Returns no transition when the first flag is set; otherwise a cached wrapper
 * around the factory's transition, one for each value of the second flag.
 */
public final class TransitionSelector implements TransitionProvider {
    public Object provider;
    public Object cachedWithFlag;
    public Object cachedWithoutFlag;

    @Override
    public final Transition selectTransition(boolean isFromMemoryCache, boolean isFirstResource) {
        // The first flag short-circuits the factory, so nothing is created or cached.
        if (isFromMemoryCache) {
            return NoTransition.NO_OP;
        }
        CrossFadeTransition crossFade;
        // Provider must be a TransitionProvider; otherwise the cast throws ClassCastException.
        TransitionProvider transitionFactory = (TransitionProvider) this.provider;
        if (isFirstResource) {
            // Lazily built once per flag value; later calls reuse the same wrapper.
            if (this.cachedWithFlag == null) {
                // The factory always receives false as its first argument here; only the second
                // flag varies.
                Transition transition = transitionFactory.selectTransition(false, true);
                this.cachedWithFlag = new CrossFadeTransition(transition);
            }
            crossFade = (CrossFadeTransition) this.cachedWithFlag;
        } else {
            if (this.cachedWithoutFlag == null) {
                Transition transition = transitionFactory.selectTransition(false, false);
                this.cachedWithoutFlag = new CrossFadeTransition(transition);
            }
            crossFade = (CrossFadeTransition) this.cachedWithoutFlag;
        }
        return crossFade;
    }
}
