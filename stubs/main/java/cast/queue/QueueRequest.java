/*
 * Stand-in for the Cast SDK's queue item ids request, as the SDK copy MediaQueue makes it (Google's Cast SDK is
 * served by no registry): answers with the ids of the items queued on the device.
 */
package cast.queue;

import castclient.ClientRequest;
import castclient.MediaClient;

final class QueueRequest extends ClientRequest {
    QueueRequest(MediaClient client) {
        super(client);
    }

    @Override
    protected void send() {
        complete(true, client.itemIds());
    }
}
