/*
 * Stand-in for the Cast SDK's load request (Google's Cast SDK is served by no registry): asks the device to
 * play the options' media. The code only makes kind 1 (a load); the stand-in does not read it.
 */
package castclient;

import castmedia.MediaLoadOptions;

public final class LoadRequest extends ClientRequest {
    private final MediaLoadOptions options;

    public LoadRequest(MediaClient client, MediaLoadOptions options, int kind) {
        super(client);
        this.options = options;
    }

    @Override
    protected void send() {
        complete(true, client.load(options));
    }
}
