/*
 * Runs the external sign-in flow. open checks the authorization URL with AuthCallback and launches
 * it in a Custom Tab. The provider returns through a VIEW intent, which accept parses; it stores
 * the result in pending and emits authReturn. The web layer then calls takePending to collect the
 * code or error.
 */
package pl.lorlatro.app;

import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicReference;

@CapacitorPlugin(name = "ProviderAuth")
public class ProviderAuthPlugin extends Plugin {
  /**
   * takePending uses getAndSet on this reference, so each stored result is handed out at most
   * once, even across threads.
   */
  private final AtomicReference<JSObject> pending = new AtomicReference<>();

  @PluginMethod public void open(PluginCall call) {
    final var url = call.getString("url");
    if (!AuthCallback.authorizationUrl(url)) {
      call.reject("Invalid authorization URL");
      return;
    }
    // The Custom Tab is launched on the UI thread, since plugin calls can arrive on another
    // thread.
    getActivity().runOnUiThread(() -> {
      try {
        new CustomTabsIntent.Builder()
          .build()
          .launchUrl(getActivity(), Uri.parse(url));
        call.resolve();
      } catch (Exception error) {
        call.reject("Cannot open sign-in browser");
      }
    });
  }

  void accept(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
    final var result = AuthCallback.parse(intent.getData().toString());
    if (result == null) return;
    final var response = new JSObject();
    for (var entry : result.entrySet()) response.put(entry.getKey(), entry.getValue());
    // A newer callback overwrites one that has not been collected yet.
    pending.set(response);
    // The event carries no data, so the code or error leaves only through takePending.
    notifyListeners("authReturn", new JSObject());
  }

  @Override protected void handleOnNewIntent(Intent intent) {
    accept(intent);
  }

  @PluginMethod public void capabilities(PluginCall call) {
    final var result = new JSObject();
    result.put("appLinks", true);
    call.resolve(result);
  }

  @PluginMethod public void takePending(PluginCall call) {
    final var response = new JSObject();
    final var result = pending.getAndSet(null);
    if (result != null) response.put("result", result);
    call.resolve(response);
  }
}
