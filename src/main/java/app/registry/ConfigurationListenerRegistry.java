package app.registry;

import androidx.core.util.Consumer;

/**
 * Registers listeners that receive configuration changes.
 */
public interface ConfigurationListenerRegistry {

    /** Registers a listener for configuration changes. */
    void addOnConfigurationChangedListener(Consumer onConfigurationChangedListener);

    /** Unregisters a listener for configuration changes. */
    void removeOnConfigurationChangedListener(Consumer onConfigurationChangedListener);
}
