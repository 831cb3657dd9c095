package ui.transition;

import binding.ViewTarget;

/**
 * Applies a transition for an item to a view target.
 */
public interface Transition {
    /**
     * Applies a transition to the target for the given item; returns a boolean result.
     */
    boolean apply(Object obj, ViewTarget target);
}
