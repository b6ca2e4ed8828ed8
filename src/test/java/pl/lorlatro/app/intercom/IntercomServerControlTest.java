/*
 * Drives the Intercom bridge end to end under Robolectric to check how server control messages
 * reach the local rider, identified here as rider-1. The harness launches the app and connects
 * with micMode open. The device helper records every tone value and injects control JSON. Effects
 * land asynchronously, so each step waits on the mic being published and on a tone count before
 * asserting. The checks cover a server mute aimed at this rider, the refusal of a local unmute
 * while that mute holds, leader mode forcing PTT, and a room permission change acting as a server
 * mute.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.lorlatro.app.BridgeDriver.options;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.ParticipantPermission;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomServerControlTest {
    private BridgeDriver app;

    /**
     * Runs after each test whether it passed or not; app stays null if launch threw, hence the
     * guard.
     */
    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void serverMuteForThisParticipantAndLeaderModeAreApplied() throws Exception {
        // Recording starts before launch so the connect tones are captured; the wait below expects
        // exactly two of them.
        List<Integer> tones = IntercomDevice.recordTones();
        app = IntercomHarness.launch();
        IntercomHarness.connect(app, "micMode", "open");
        Room room = IntercomHarness.room(app);
        app.waitUntil(() -> IntercomDevice.micPublished(app) && tones.size() == 2);

        // A mute for someone else changes nothing (no tone of its own below); the one for rider-1 does.
        int seen = app.events("stateChanged").size();
        IntercomDevice.control(app, "{\"type\":\"server_mute\",\"user_id\":\"rider-2\",\"muted\":true}");
        IntercomDevice.control(app, "{\"type\":\"server_mute\",\"user_id\":\"rider-1\",\"muted\":true}");
        // The count goes from two to four; since the rider-2 mute adds no tone, both new values
        // come from the rider-1 mute.
        app.waitUntil(() -> !IntercomDevice.micPublished(app) && tones.size() == 4);
        // Some emitted state must pair serverMuted true with isTransmitting false, the two fields
        // joined by a space.
        assertTrue(IntercomHarness.statesSince(app, seen, "serverMuted", "isTransmitting").contains("true false"));

        // Muting still works, unmuting is refused until the server lifts its mute.
        app.call("Intercom", "setMuted", options("muted", true));
        app.call("Intercom", "setMuted", options("muted", false));
        // localMuted stays true, so the earlier local mute took effect and the unmute after it was
        // dropped.
        assertTrue(IntercomHarness.lastState(app).getBoolean("localMuted"));
        IntercomDevice.control(app, "{\"type\":\"server_mute\",\"user_id\":\"rider-1\",\"muted\":false}");
        app.waitUntil(() -> !IntercomHarness.lastState(app).optBoolean("serverMuted"));
        app.call("Intercom", "setMuted", options("muted", false));
        app.waitUntil(() -> IntercomDevice.micPublished(app) && tones.size() == 6);
        assertTrue(IntercomHarness.lastState(app).getBoolean("isTransmitting"));
        // Sequence from connect onward: a pair at connect, a pair for the server mute, and a pair
        // by the time the mic is published again.
        assertEquals(List.of(70, 90, 90, 130, 80, 80), tones);

        // A room_state message with leader_mode true switches the effective mic mode from open to
        // ptt.
        IntercomDevice.control(app, "{\"type\":\"room_state\",\"leader_mode\":true}");
        app.waitUntil(() -> IntercomHarness.lastState(app).optBoolean("leaderMode"));
        assertEquals("ptt", IntercomHarness.lastState(app).getString("micMode"));

        // A permissions change for the local participant with ParticipantPermission(false) ends
        // with serverMuted true, two more tones and the mic unpublished.
        IntercomHarness.serverSends(app, new RoomEvent.ParticipantPermissionsChanged(room, room.getLocalParticipant(), new ParticipantPermission(false)));
        app.waitUntil(() -> IntercomHarness.lastState(app).optBoolean("serverMuted") && tones.size() == 8);
        assertFalse(IntercomDevice.micPublished(app));
    }
}
