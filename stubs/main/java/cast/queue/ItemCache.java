/*
 * Stand-in for the Cast SDK's cache of queue items, as the SDK copy MediaQueue names it (Google's Cast SDK is
 * served by no registry): an LRU cache of up to 20 items by item id.
 */
package cast.queue;

import android.util.LruCache;

final class ItemCache extends LruCache<Integer, Object> {
    ItemCache(MediaQueue queue) {
        super(20);
    }
}
