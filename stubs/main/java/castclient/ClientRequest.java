/*
 * Stand-in for the Cast SDK's remote media client request (Google's Cast SDK is served by no registry): a
 * pending result that MediaClient.enqueue sends to the in-process device.
 */
package castclient;

import com.google.android.gms.common.api.internal.BasePendingResult;

public abstract class ClientRequest extends BasePendingResult {
    public final MediaClient client;

    protected ClientRequest(MediaClient client) {
        this.client = client;
    }

    /** Sends the request to the device and completes this result with its answer. */
    protected abstract void send();
}
