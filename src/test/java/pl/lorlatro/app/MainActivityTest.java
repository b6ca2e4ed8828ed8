/*
 * Launches MainActivity with a sign-in return intent carrying a 43-character code, then checks the
 * launch theme in the activity's manifest entry, that all four plugins are registered, and that
 * each answers a basic call.
 */
package pl.lorlatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchLoadsTheFourPluginsAndHandsALaunchingSignInReturnToProviderAuth() throws Exception {
    String code = "a".repeat(43);
    BridgeDriver app = BridgeDriver.launch(
      new Intent(Intent.ACTION_VIEW, Uri.parse("https://routes.example/app/auth?code=" + code))
    );

    assertEquals(R.style.AppTheme_NoActionBarLaunch, app.activity.getPackageManager()
      .getActivityInfo(app.activity.getComponentName(), 0).getThemeResource());
    for (String plugin : new String[] { "GpxIntent", "ProviderAuth", "RoadbookDevice", "Intercom" })
      assertTrue(plugin, app.activity.getBridge().getPlugin(plugin) != null);

    // The launching intent's code is held until the page takes it, under result.code.
    JSONObject pending = app.call("ProviderAuth", "takePending", null);
    assertEquals(code, pending.getJSONObject("data").getJSONObject("result").getString("code"));
    // No GPX file came with this launch, so its pending data is empty.
    assertEquals(new JSONObject().toString(), app.call("GpxIntent", "takePending", null).getJSONObject("data").toString());
    assertTrue(app.call("RoadbookDevice", "setKeepScreenOn", BridgeDriver.options("enabled", false)).getBoolean("success"));
    assertEquals("android", app.call("Intercom", "getCapabilities", null).getJSONObject("data").getString("platform"));
  }
}
