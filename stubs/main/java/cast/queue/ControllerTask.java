/*
 * Stand-in for the Cast SDK's result callback of MediaQueue's requests, as the SDK copy names it (Google's Cast
 * SDK is served by no registry). The code only makes kind 0, the item ids request: the pending request is cleared
 * and, when it succeeded, the queue takes the ids and rebuilds its index.
 */
package cast.queue;

import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.ArrayList;
import java.util.List;

final class ControllerTask implements Runnable {
    private final MediaQueue queue;

    ControllerTask(MediaQueue queue, int kind) {
        this.queue = queue;
    }

    @Override
    public void run() {
        BasePendingResult result = queue.pendingLoad;
        queue.pendingLoad = null;
        if (result != null && result.isSuccess()) {
            queue.items = new ArrayList((List) result.getResult());
            MediaQueue.rebuildIndex(queue);
        }
    }
}
