package app.adapter;

import checks.Checks;

/**
 *
 * Extras that start out with the values of the given initial extras.
 *
 */
public final class Extras extends BaseExtras {
    /**
     * This constructor constructs an extras from the default values.
     */
    public Extras() {
        this(WipeProgress.defaults);
    }

    /**
     * This constructor constructs an extras with supplied values
     */
    public Extras(BaseExtras initialExtras) {
        // The initial values are copied into this object, so later changes to the source extras do
        // not show up here.
        Checks.notNull("initialExtras", initialExtras);
        values.putAll(initialExtras.values);
    }
}
