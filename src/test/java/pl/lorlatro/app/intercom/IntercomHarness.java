/*
 * Brings up an intercom session the way the app does (the page's connect through the bridge, the
 * foreground service Android starts) and reaches the LiveKit stand-in's room, so tests can play the
 * LiveKit server.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.util.Base64;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pl.lorlatro.app.BridgeDriver;

final class IntercomHarness {
  static final String RTC_URL = "wss://voice.example/intercom-rtc";
  static final String ROOM_NAME = "clan:12:ch:3";
  static final String[] EVENTS = {
    "stateChanged", "participantsChanged", "disconnected", "connectionError", "audioRouteChanged", "micLevel"
  };

  private IntercomHarness() {}

  /** A LiveKit access token for the stand-in room: identity, display name and publish right. */
  static String token(String identity, String name, boolean canPublish) {
    String payload = "{\"sub\":\"" + identity + "\",\"name\":\"" + name + "\",\"video\":{\"canPublish\":" + canPublish + "}}";
    return encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(payload) + ".c2ln";
  }

  /** Launches the app with the microphone granted and every intercom event listened to. */
  static BridgeDriver launch() {
    BridgeDriver app = BridgeDriver.launch(null);
    app.grant(Manifest.permission.RECORD_AUDIO);
    for (String event : EVENTS) app.listen("Intercom", event);
    return app;
  }

  /** The page's connect with a valid room, URL and token, plus extra options; waits until connected. */
  static JSONObject connect(BridgeDriver app, Object... extraOptions) throws Exception {
    JSONObject options = BridgeDriver.options(
      "token", token("rider-1", "Ola", true),
      "roomName", ROOM_NAME,
      "roomTitle", "Kanał 3",
      "rtcUrl", RTC_URL
    );
    for (int i = 0; i < extraOptions.length; i += 2) options.put((String) extraOptions[i], extraOptions[i + 1]);
    JSONObject reply = app.call("Intercom", "connect", options);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    // The LiveKit client collects room events on its own thread; server events go out once it listens.
    app.waitUntil(() -> room(app).getEvents().getSubscriberCount() > 0);
    return reply;
  }

  static IntercomForegroundService service(BridgeDriver app) {
    return app.service(IntercomForegroundService.class);
  }

  /** The stand-in room that the service's LiveKit client connected. */
  static Room room(BridgeDriver app) {
    try {
      var clientField = IntercomForegroundService.class.getDeclaredField("liveKitClient");
      clientField.setAccessible(true);
      var roomField = IntercomLiveKitClient.class.getDeclaredField("room");
      roomField.setAccessible(true);
      return (Room) roomField.get(clientField.get(service(app)));
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }

  /** Plays the LiveKit server: the room applies the event and the app hears it. */
  static void serverSends(BridgeDriver app, RoomEvent event) {
    room(app).emitServerEvent(event);
    app.drain();
  }

  /** The last stateChanged event's data. */
  static JSONObject lastState(BridgeDriver app) {
    return app.awaitEvent("stateChanged");
  }

  /**
   * The named fields, joined by spaces, of each stateChanged event after the first {@code seen}.
   * The audio thread posts the transmit state of the last frame it gated, so its report from before
   * a change that stops transmitting can reach the page after that change's own state.
   */
  static List<String> statesSince(BridgeDriver app, int seen, String... names) {
    List<JSONObject> events = app.events("stateChanged");
    List<String> states = new ArrayList<>();
    for (JSONObject state : events.subList(seen, events.size())) states.add(fields(state, names));
    return states;
  }

  /** The named fields of a JSON object, joined by spaces. */
  static String fields(JSONObject object, String... names) {
    StringBuilder text = new StringBuilder();
    for (String name : names) text.append(text.length() == 0 ? "" : " ").append(object.opt(name));
    return text.toString();
  }

  private static String encode(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
