package ui.transition;

/**
 * Selects a transition for the given pair of flags.
 */
public interface TransitionProvider {
    /**
     * Returns the transition to use for the given pair of boolean flags.
     */
    Transition selectTransition(boolean noTransition, boolean variant);
}
