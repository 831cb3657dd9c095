/* Stand-in for androidx.core's androidx.core.util.Consumer under the name the listener registries in
 * app/registry take: the real Consumer (served), receiving each change through accept(). */
package listener;

import androidx.core.util.Consumer;

public interface ChangeListener<T> extends Consumer<T> {
}
