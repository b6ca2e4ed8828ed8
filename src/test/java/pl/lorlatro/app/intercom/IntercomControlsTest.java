/*
 * Tests the Intercom bridge's mic and PTT key controls. Setters called with no session land in the
 * bridge snapshot. Once connected, they reach the running service's IntercomVoxGate, read by
 * reflection, and the published state. Muting removes the microphone publication, a leader_mode
 * message from the server holds the rider in PTT, and a configured volume key drives PTT only in a
 * connected PTT session.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.lorlatro.app.intercom.IntercomHarness.fields;

import android.view.KeyEvent;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.LocalParticipant;
import io.livekit.android.room.track.Track;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomControlsTest {
    private BridgeDriver app;

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void micSettersReachTheRunningSessionOrElseTheSnapshot() throws Exception {
        app = IntercomHarness.launch();
        // There is no session yet, so each setter only updates the stored state.
        ok("setMicMode", "mode", "open");
        ok("setPttActive", "active", true);
        ok("setMuted", "muted", true);
        // Given both "level" and "sensitivity", the state below reports level's value, quiet.
        ok("setVoxSensitivity", "level", "quiet", "sensitivity", "wind");
        ok("setVoxThreshold", "thresholdDb", -33.6);
        assertEquals("open true true quiet", fields(app.call("Intercom", "getState", null).getJSONObject("data"),
            "micMode", "pttActive", "localMuted", "voxSensitivity"));
        // -33.6 comes back as -34.0, the nearest whole decibel.
        assertEquals(-34.0, IntercomSessionBridge.getInstance().getVoxThresholdDb(), 0);
        // An unknown level name is refused.
        assertFalse(app.call("Intercom", "setVoxSensitivity", BridgeDriver.options("level", "loudest")).getBoolean("success"));

        IntercomHarness.connect(app);
        // The gate is a private field of the service, so it is read by reflection.
        IntercomVoxGate gate = ReflectionHelpers.getField(IntercomHarness.service(app), "voxGate");
        ok("setMicMode", "mode", "ptt");
        ok("setPttActive", "active", true);
        ok("setVoxSensitivity", "sensitivity", "wind");
        // Sent to the running gate, -72.4 reads back as -60.0.
        ok("setVoxThreshold", "thresholdDb", -72.4);
        // Transmitting is true because PTT mode is on with pttActive true.
        assertEquals("PTT true WIND -60.0", gate.getMicMode() + " " + gate.isTransmitting() + " " + gate.getSensitivity() + " " + gate.getThresholdDb());
        assertEquals("ptt true true wind", fields(IntercomHarness.lastState(app), "micMode", "pttActive", "isTransmitting", "voxSensitivity"));

        // The microphone publication follows the local mute.
        LocalParticipant local = IntercomHarness.room(app).getLocalParticipant();
        // Counts the stateChanged events so far, so statesSince looks only at later ones.
        int seen = app.events("stateChanged").size();
        ok("setMuted", "muted", true);
        app.waitUntil(() -> local.getTrackPublication(Track.Source.MICROPHONE) == null);
        // While muted, the state shows not transmitting even though PTT is held.
        assertTrue(IntercomHarness.statesSince(app, seen, "localMuted", "isTransmitting").contains("true false"));
        assertTrue(gate.isLocalMuted());
        ok("setMuted", "muted", false);
        app.waitUntil(() -> local.getTrackPublication(Track.Source.MICROPHONE) != null);

        // Once the server puts the room in leader mode, a rider who cannot moderate keeps PTT.
        Room room = IntercomHarness.room(app);
        // A room_state control message with leader_mode true, delivered on the intercom.control
        // topic.
        byte[] leaderMode = "{\"type\":\"room_state\",\"leader_mode\":true}".getBytes(StandardCharsets.UTF_8);
        IntercomHarness.serverSends(app, new RoomEvent.DataReceived(room, leaderMode, null, "intercom.control"));
        app.waitUntil(() -> IntercomHarness.lastState(app).optBoolean("leaderMode"));
        // The call succeeds, yet the gate and the state stay in PTT.
        ok("setMicMode", "mode", "open");
        assertEquals(IntercomVoxGate.MicMode.PTT, gate.getMicMode());
        assertEquals("ptt", IntercomHarness.lastState(app).getString("micMode"));
    }

    @Test
    public void theHardwareKeyDrivesPttOnlyInAConnectedPttSession() throws Exception {
        app = IntercomHarness.launch();
        // Spaces around the key name are trimmed before it is stored.
        ok("setPttHardwareKey", "keyCode", " VolumeUp ");
        assertEquals("VolumeUp", IntercomSessionBridge.getInstance().getStateSnapshot().getPttHardwareKey());
        // Without a connected session, the key press is not consumed.
        assertFalse(press(KeyEvent.ACTION_DOWN, 0));

        IntercomHarness.connect(app, "micMode", "ptt");
        app.waitUntil(() -> "connected".equals(IntercomHarness.lastState(app).optString("connectionState")));
        ok("setPttHardwareKey", "keyCode", "VolumeUp");
        assertTrue(press(KeyEvent.ACTION_DOWN, 0));
        assertTrue(IntercomHarness.lastState(app).getBoolean("isTransmitting"));
        // A repeated down event, with repeat count 1, is also consumed.
        assertTrue(press(KeyEvent.ACTION_DOWN, 1));
        int seen = app.events("stateChanged").size();
        // Releasing the key ends transmitting.
        assertTrue(press(KeyEvent.ACTION_UP, 0));
        assertTrue(IntercomHarness.statesSince(app, seen, "isTransmitting").contains("false"));

        // A blank key name clears the stored key, so presses are no longer consumed.
        ok("setPttHardwareKey", "keyCode", " ");
        assertNull(IntercomHarness.service(app).getSessionState().getPttHardwareKey());
        assertFalse(press(KeyEvent.ACTION_DOWN, 0));
        ok("setPttHardwareKey", "keyCode", "VolumeUp");
        // In VOX mode the key is not consumed, even when it is configured.
        ok("setMicMode", "mode", "vox");
        assertFalse(press(KeyEvent.ACTION_DOWN, 0));
    }

    /**
     * Sends a volume-up event through the activity and drains pending work so the state is
     * current. It returns whether the activity consumed the event.
     */
    private boolean press(int action, int repeat) {
        boolean consumed = app.activity.dispatchKeyEvent(new KeyEvent(0L, 0L, action, KeyEvent.KEYCODE_VOLUME_UP, repeat));
        app.drain();
        return consumed;
    }

    /**
     * Calls an Intercom method with key and value pairs as options, and fails with the reply text
     * unless the call succeeded.
     */
    private void ok(String method, Object... options) throws Exception {
        JSONObject reply = app.call("Intercom", method, BridgeDriver.options(options));
        assertTrue(reply.toString(), reply.getBoolean("success"));
    }
}
