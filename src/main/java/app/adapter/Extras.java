package app.adapter;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

/**
 *
 * Extras that start out with the values of the given initial extras.
 *
 */
public final class Extras extends CreationExtras {
    /**
     * This constructor constructs an extras from the default values.
     */
    public Extras() {
        this(CreationExtras.Empty.INSTANCE);
    }

    /**
     * This constructor constructs an extras with supplied values
     */
    public Extras(CreationExtras initialExtras) {
        // The initial values are copied into this object, so later changes to the source extras do
        // not show up here.
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(CreationExtras.Key<T> key) {
        return (T) getMap$lifecycle_viewmodel_release().get(key);
    }
}
