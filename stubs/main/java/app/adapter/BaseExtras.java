/* Stand-in for androidx.lifecycle's CreationExtras under the name Extras extends: the real CreationExtras
 * (lifecycle-viewmodel, served), with its map of values as the field Extras copies, and get() reading the
 * value of a key from that map. */
package app.adapter;

import androidx.lifecycle.viewmodel.CreationExtras;

import java.util.Map;

public class BaseExtras extends CreationExtras {
    public final Map<CreationExtras.Key<?>, Object> values = getMap$lifecycle_viewmodel_release();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(CreationExtras.Key<T> key) {
        return (T) values.get(key);
    }
}
