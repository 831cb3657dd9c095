/*
 * Stand-in for the device's WebView service-worker controller (Robolectric has no WebView provider).
 * Cordova's SystemWebViewClient asks for it while the activity starts; this one accepts the client and
 * does nothing with it, as there is no service worker under Robolectric.
 */
package stubs.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Null here, where the real controller returns its settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
