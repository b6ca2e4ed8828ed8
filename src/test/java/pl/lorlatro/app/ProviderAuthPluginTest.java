/*
 * Checks the ProviderAuth plugin: open starts a VIEW activity only for an allowed sign-in address,
 * and sign-in returns delivered to the running app fire authReturn and are held for a single
 * takePending.
 */
package pl.lorlatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderAuthPluginTest {
  @Test
  public void openStartsTheCustomTabOnlyForAnAllowedProviderUrl() throws Exception {
    BridgeDriver app = BridgeDriver.launch(null);
    String url = "https://accounts.google.com/o/oauth2/v2/auth?client_id=x";
    assertTrue(app.call("ProviderAuth", "open", BridgeDriver.options("url", url)).getBoolean("success"));
    // The most recently started activity is taken as the Custom Tab.
    Intent tab = app.startedActivities.get(app.startedActivities.size() - 1);
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals(Uri.parse(url), tab.getData());

    String withPort = "https://accounts.google.com:8443/o/oauth2/v2/auth?client_id=x";
    JSONObject refused = app.call("ProviderAuth", "open", BridgeDriver.options("url", withPort));
    assertFalse(refused.getBoolean("success"));
    assertEquals("Invalid authorization URL", refused.getJSONObject("error").getString("message"));
    // Still one: the refused address started no activity.
    assertEquals(1, app.startedActivities.size());
  }

  @Test
  public void aSignInReturnToTheRunningAppFiresAuthReturnAndIsHandedOutOnce() throws Exception {
    BridgeDriver app = BridgeDriver.launch(null);
    // Listening first, so a missing event below means the return was refused rather than unheard.
    app.listen("ProviderAuth", "authReturn");
    // A code this short is refused, so neither an event nor a pending result follows.
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://routes.example/app/auth?code=short")));
    assertEquals(0, app.events("authReturn").size());
    assertEquals("{}", app.call("ProviderAuth", "takePending", null).getJSONObject("data").toString());

    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pl.lorlatro.app://auth?error=cancelled")));
    app.awaitEvent("authReturn");
    JSONObject pending = app.call("ProviderAuth", "takePending", null).getJSONObject("data");
    assertEquals("cancelled", pending.getJSONObject("result").getString("error"));
    // Taking again is empty: the result is handed out once.
    assertEquals("{}", app.call("ProviderAuth", "takePending", null).getJSONObject("data").toString());
    assertTrue(app.call("ProviderAuth", "capabilities", null).getJSONObject("data").getBoolean("appLinks"));
  }
}
