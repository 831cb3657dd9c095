package app.registry;

import listener.ChangeListener;

/**
 * Registers listeners that receive memory trim callbacks.
 */
public interface TrimMemoryListenerRegistry {
    /**
     * Adds a listener for memory trim callbacks; removal takes the same instance.
     */
    void addOnTrimMemoryListener(ChangeListener onTrimMemoryListener);

    void removeOnTrimMemoryListener(ChangeListener onTrimMemoryListener);
}
