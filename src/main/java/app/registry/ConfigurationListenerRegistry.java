package app.registry;

import listener.ChangeListener;

/**
 * Registers listeners that receive configuration changes.
 */
public interface ConfigurationListenerRegistry {

    /** Registers a listener for configuration changes. */
    void addOnConfigurationChangedListener(ChangeListener onConfigurationChangedListener);

    /** Unregisters a listener for configuration changes. */
    void removeOnConfigurationChangedListener(ChangeListener onConfigurationChangedListener);
}
