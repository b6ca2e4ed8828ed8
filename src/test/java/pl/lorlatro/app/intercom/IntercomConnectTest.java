/*
 * Tests the Intercom bridge's connect, disconnect and updateToken calls end to end with
 * IntercomHarness's room and service. connect is checked for permission and argument errors before
 * any service starts. It is also checked for a refused token ending the service with a fatal
 * error, and for a later connect superseding an earlier pending one. A good connect brings a
 * CONNECTED room, a foreground notification, and stateChanged and participantsChanged events.
 * disconnect stops the service and clears the token, and updateToken stores a token that only a
 * reconnect uses.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorlatro.app.intercom.IntercomHarness.fields;

import android.Manifest;
import android.app.NotificationManager;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomConnectTest {
    /**
     * The endpoint the service falls back to when a reconnect token comes without one.
     */
    private static final String RECONNECT_URL = "https://voice.example/api/intercom/reconnect-token";

    private BridgeDriver app;

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void connectChecksItsArgumentsThenTheServiceJoinsTheRoom() throws Exception {
        app = BridgeDriver.launch(null);
        for (String event : IntercomHarness.EVENTS) app.listen("Intercom", event);
        // Even otherwise valid options fail without RECORD_AUDIO, so the permission check comes
        // before the argument checks.
        assertError("permission_denied", app.call("Intercom", "connect", options()));
        app.grant(Manifest.permission.RECORD_AUDIO);
        // A blank token is refused as invalid_args, as is the room name on the next line.
        assertError("invalid_args", app.call("Intercom", "connect", options("token", " ")));
        assertError("invalid_args", app.call("Intercom", "connect", options("roomName", "clan:0:ch:3")));
        // A changed rtcUrl alone is refused as invalid_url.
        assertError("invalid_url", app.call("Intercom", "connect", options("rtcUrl", "wss://voice.example/rtc")));
        // None of the refused calls started the service.
        assertNull(IntercomHarness.service(app));

        // The room refuses the token: the call fails, the error is fatal and the service ends.
        String refusedRoom = "room:0123456789abcdef0123456789abcdef-123";
        // This name passes the argument checks, but the room rejects the token, so the reply is
        // network_error.
        assertError("network_error", app.call("Intercom", "connect", options("token", "not-a-jwt", "roomName", refusedRoom)));
        assertTrue(app.awaitEvent("connectionError").getBoolean("fatal"));
        app.waitUntil(() -> IntercomHarness.service(app) == null);
        // getState still reports the failed attempt's room name after the service has ended.
        assertEquals(refusedRoom, state().getString("roomName"));

        // A second connect before the first settles supersedes it; a reconnect token with no
        // endpoint takes the built-in one.
        String token = IntercomHarness.token("rider-2", "Ela", true);
        // post sends a call without waiting, and its reply is read later with awaitReply.
        String first = app.post("Intercom", "connect", options());
        String second = app.post("Intercom", "connect", options(
            "token", token, "scopeKind", "clan", "scopeId", "12", "micMode", "open", "voxSensitivity", "wind",
            "ttsEnabled", true, "earconsEnabled", false, "reconnectToken", "r-1"));
        // Android starts the service only once both are staged (the driver's drain starts it).
        for (int i = 0; i < 2000 && !token.equals(IntercomSessionBridge.getInstance().getStateSnapshot().getToken()); i++)
            Thread.sleep(1);
        // The poll above allows up to 2000 one-millisecond sleeps for the bridge snapshot to take
        // the second token. After that, the earlier call is answered superseded and the later one
        // success.
        assertError("superseded", app.awaitReply(first));
        assertTrue(app.awaitReply(second).toString(), app.awaitReply(second).getBoolean("success"));
        Room room = IntercomHarness.room(app);
        assertEquals(Room.State.CONNECTED, room.getState());
        assertEquals("rider-2", room.getLocalParticipant().getIdentity().getValue());
        IntercomForegroundService service = IntercomHarness.service(app);
        assertEquals(RECONNECT_URL, service.getSessionState().getReconnectEndpoint());
        // The service runs in the foreground, and its notification stays posted under
        // NOTIFICATION_ID.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(IntercomNotificationHelper.NOTIFICATION_ID));

        // Waits for a stateChanged that reports connected before reading the latest one.
        app.waitUntil(() -> "connected".equals(IntercomHarness.lastState(app).optString("connectionState")));
        JSONObject changed = IntercomHarness.lastState(app);
        // fields joins the named values with spaces. The room name carries scope clan 12, and the
        // booleans follow ttsEnabled true and earconsEnabled false.
        assertEquals("clan:12:ch:3 clan 12 open wind true false",
            fields(changed, "roomName", "scopeKind", "scopeId", "micMode", "voxSensitivity", "ttsEnabled", "earconsEnabled"));
        // The first listed participant is the local one.
        JSONObject local = app.awaitEvent("participantsChanged").getJSONArray("participants").getJSONObject(0);
        assertEquals("rider-2 Ela true", fields(local, "identity", "name", "isLocal"));
        JSONObject state = state();
        assertEquals("connected", state.getString("connectionState"));
        // getState and stateChanged carry the same set of keys.
        assertEquals(keys(changed), keys(state));
    }

    @Test
    public void disconnectEndsTheSessionAndStopsTheService() throws Exception {
        app = IntercomHarness.launch();
        IntercomHarness.connect(app);
        IntercomForegroundService service = IntercomHarness.service(app);
        Room room = IntercomHarness.room(app);
        NotificationManager notifications = service.getSystemService(NotificationManager.class);

        // disconnect answers success at once, and the service's end is waited for below.
        assertTrue(app.call("Intercom", "disconnect", null).getBoolean("success"));
        app.waitUntil(() -> IntercomHarness.service(app) == null);
        // A client-side disconnect is reported with the reason client_initiated.
        assertEquals("client_initiated", app.awaitEvent("disconnected").getString("reason"));
        assertEquals("disconnected", IntercomHarness.lastState(app).getString("connectionState"));
        assertNull(service.getSessionState().getToken());
        assertEquals(Room.State.DISCONNECTED, room.getState());
        // Foreground is stopped and the notification is removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(IntercomNotificationHelper.NOTIFICATION_ID));

        // A second disconnect with no session still succeeds and leaves the state disconnected.
        assertTrue(app.call("Intercom", "disconnect", null).getBoolean("success"));
        assertEquals("disconnected", state().getString("connectionState"));
    }

    @Test
    public void updateTokenStoresTheTokenAndReconnectsWithItOnlyWhenTheRoomIsDown() throws Exception {
        app = IntercomHarness.launch();
        String stored = IntercomHarness.token("rider-2", "Ola", true);
        // Before any session, updateToken fails.
        assertFalse(app.call("Intercom", "updateToken", BridgeDriver.options("token", stored)).getBoolean("success"));
        IntercomHarness.connect(app);
        // A blank token fails even with a session.
        assertFalse(app.call("Intercom", "updateToken", BridgeDriver.options("token", " ")).getBoolean("success"));

        // With the room connected, the token is only stored in the session state.
        assertTrue(app.call("Intercom", "updateToken", BridgeDriver.options("token", stored)).getBoolean("success"));
        assertEquals(stored, IntercomHarness.service(app).getSessionState().getToken());

        Room room = IntercomHarness.room(app);
        // Simulates the server's connection dropping into reconnecting.
        IntercomHarness.serverSends(app, new RoomEvent.Reconnecting(room));
        app.waitUntil(() -> "reconnecting".equals(IntercomHarness.lastState(app).optString("connectionState")));
        String fresh = IntercomHarness.token("rider-3", "Ola", true);
        // A token sent while reconnecting is used for the reconnect, so the local identity becomes
        // rider-3.
        assertTrue(app.call("Intercom", "updateToken", BridgeDriver.options("token", fresh)).getBoolean("success"));
        app.waitUntil(() -> "connected".equals(IntercomHarness.lastState(app).optString("connectionState")));
        assertEquals("rider-3", room.getLocalParticipant().getIdentity().getValue());
        // The token stored while connected never reached the room.
        for (JSONObject event : app.events("participantsChanged"))
            assertFalse(event.toString().contains("rider-2"));
    }

    private JSONObject state() throws Exception {
        return app.call("Intercom", "getState", null).getJSONObject("data");
    }

    /**
     * Starts from valid defaults and puts each key and value pair from overrides over them. Pairs
     * must alternate key then value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject options(Object... overrides) throws Exception {
        JSONObject options = BridgeDriver.options(
            "token", IntercomHarness.token("rider-1", "Ola", true),
            "roomName", IntercomHarness.ROOM_NAME,
            "rtcUrl", IntercomHarness.RTC_URL
        );
        for (int i = 0; i < overrides.length; i += 2) options.put((String) overrides[i], overrides[i + 1]);
        return options;
    }

    /**
     * The reply text goes into each failure message.
     */
    private static void assertError(String code, JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        assertEquals(reply.toString(), code, reply.getJSONObject("error").getString("code"));
    }

    /**
     * Collects only the top-level key names, so values are ignored.
     */
    private static Set<String> keys(JSONObject object) {
        Set<String> keys = new HashSet<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }
}
