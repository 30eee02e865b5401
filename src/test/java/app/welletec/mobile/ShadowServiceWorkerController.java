/*
 * Lets code under Robolectric call ServiceWorkerController.getInstance. Each call returns a new
 * controller that does nothing, so no settings or client carry over between calls.
 */
package app.welletec.mobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the device's WebView service worker controller, which Robolectric lacks.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            // Callers get null settings here, so startup code that configures service worker
            // settings must cope with null under test.
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
