/*
 * Stand-in for Android's WebView provider under Robolectric, which has none: without it
 * ServiceWorkerController.getInstance throws, so Capacitor's Bridge could not load its WebView. It
 * hands out a controller that keeps the service-worker client Capacitor sets and does nothing else.
 * Registered in src/test/resources/robolectric.properties.
 */
package pl.lorlatro.stubs.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final StandInController INSTANCE = new StandInController();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }

  private static final class StandInController extends ServiceWorkerController {
    private volatile ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  }
}
