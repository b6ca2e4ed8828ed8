package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomConnectTest {
  private BridgeDriver app;

  @After
  public void finish() {
    if (app != null) app.finish();
  }

  @Test
  public void connectReachesTheRoomAndReportsTheSession() throws Exception {
    app = IntercomHarness.launch();
    IntercomHarness.connect(app, "micMode", "ptt");
    app.waitUntil(() -> "connected".equals(IntercomHarness.lastState(app).optString("connectionState")));
    JSONObject state = app.call("Intercom", "getState", null).getJSONObject("data");
    assertEquals("clan:12:ch:3", state.getString("roomName"));
    assertEquals("ptt", state.getString("micMode"));
    assertEquals("rider-1", app.awaitEvent("participantsChanged").getJSONArray("participants").getJSONObject(0).getString("identity"));
  }
}
