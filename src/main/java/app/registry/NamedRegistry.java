package app.registry;

import java.util.HashMap;

/**
 * Holds a name together with a map of entries.
 */
public final class NamedRegistry {
    /**
     * Raw map with no declared key or value types; callers must cast entries.
     */
    public final HashMap entries = new HashMap<>();
    public final String name;

    public NamedRegistry(String name) {
        this.name = name;
    }
}
