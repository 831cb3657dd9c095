package ui.transition;

/**
 * Selects a transition for a resource, given whether it came from the memory cache and whether it is
 * the first resource.
 */
public interface TransitionProvider {
    /**
     * Returns the transition to use for a resource with these two flags.
     */
    Transition selectTransition(boolean isFromMemoryCache, boolean isFirstResource);
}
