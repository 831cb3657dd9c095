/*
 * Stand-in for the Cast SDK's scheduled queue update, as the SDK copy MediaQueue names it (Google's Cast SDK is
 * served by no registry): brings the queue's index up to date with its items.
 */
package cast.queue;

final class ShowTask implements Runnable {
    private final MediaQueue queue;

    ShowTask(MediaQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        MediaQueue.rebuildIndex(queue);
    }
}
