/*
 * Registers the app's four Capacitor plugins before the bridge starts, then limits what web
 * content in the WebView can reach. The replacement chrome client grants geolocation and media
 * prompts only to origins that IntercomUrlValidator allows. A fresh launch intent goes to
 * ProviderAuthPlugin, so a sign-in return that started the app is still processed. Key events
 * reach IntercomPlugin first.
 */
package pl.lorlatro.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import pl.lorlatro.app.intercom.IntercomPlugin;
import pl.lorlatro.app.intercom.IntercomUrlValidator;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    // Captured before super.onCreate, because plugin loading replaces the activity intent;
    // GpxIntentPlugin.load does this.
    final var launchIntent = getIntent();
    // Plugins must be registered before super.onCreate, which builds the bridge and loads them.
    registerPlugin(GpxIntentPlugin.class);
    registerPlugin(ProviderAuthPlugin.class);
    registerPlugin(RoadbookDevicePlugin.class);
    registerPlugin(IntercomPlugin.class);
    super.onCreate(savedInstanceState);
    final var webView = getBridge().getWebView();
    // Web content gets no access to the Capacitor cookie interface.
    webView.removeJavascriptInterface("CapacitorCookiesAndroidInterface");
    webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
      @Override public void onGeolocationPermissionsShowPrompt(
        String origin,
        GeolocationPermissions.Callback callback
      ) {
        // Origins that are not allowed get an explicit refusal that is not remembered, and no
        // prompt is shown.
        if (!IntercomUrlValidator.isAllowedWebOrigin(origin, false))
          callback.invoke(origin, false, false);
        else super.onGeolocationPermissionsShowPrompt(origin, callback);
      }

      @Override public void onPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        final var origin = request.getOrigin();
        if (
          origin == null ||
          !IntercomUrlValidator.isAllowedWebOrigin(origin.toString(), false)
        ) {
          request.deny();
          return;
        }
        final var resources = request.getResources();
        if (resources == null || resources.length == 0) {
          request.deny();
          return;
        }
        // Any resource other than audio or video capture denies the whole request, even when it is
        // mixed with allowed ones.
        for (var resource : resources)
          if (
            !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
            !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
          ) {
            request.deny();
            return;
          }
        super.onPermissionRequest(request);
      }
    });
    // Skipped on recreation, so a restored activity does not replay the callback from its original
    // launch intent.
    if (savedInstanceState == null)
      ((ProviderAuthPlugin) getBridge().getPlugin("ProviderAuth").getInstance()).accept(launchIntent);
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (IntercomPlugin.handleDispatchKeyEvent(event)) return true;
    return super.dispatchKeyEvent(event);
  }
}
