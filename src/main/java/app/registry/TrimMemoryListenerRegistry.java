package app.registry;

import androidx.core.util.Consumer;

/**
 * Registers listeners that receive memory trim callbacks.
 */
public interface TrimMemoryListenerRegistry {
    /**
     * Adds a listener for memory trim callbacks; removal takes the same instance.
     */
    void addOnTrimMemoryListener(Consumer onTrimMemoryListener);

    void removeOnTrimMemoryListener(Consumer onTrimMemoryListener);
}
