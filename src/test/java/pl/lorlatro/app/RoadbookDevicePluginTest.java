/*
 * Checks that setKeepScreenOn turns the keep-screen-on flag on MainActivity's window on and then
 * off again.
 */
package pl.lorlatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadbookDevicePluginTest {
  @Test
  public void setKeepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
    BridgeDriver app = BridgeDriver.launch(null);
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOn(app, true));
    assertEquals(0, keepScreenOn(app, false));
  }

  private static int keepScreenOn(BridgeDriver app, boolean enabled) throws Exception {
    assertTrue(app.call("RoadbookDevice", "setKeepScreenOn", BridgeDriver.options("enabled", enabled)).getBoolean("success"));
    // Masks the window flags down to this one bit, so the result is the flag's value when set and
    // 0 when cleared.
    return app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
  }
}
