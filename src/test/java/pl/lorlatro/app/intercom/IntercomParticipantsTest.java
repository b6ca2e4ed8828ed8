/*
 * Plays the LiveKit server to check the participant list and the spoken notices. A join right
 * after connecting is listed but not spoken, while one after the clock has moved 1600 ms is both
 * listed and spoken. setParticipantMuted silences one remote participant locally by zeroing only
 * its track volume and rejects a blank identity. A leave removes the entry from the latest
 * participantsChanged list and is spoken too.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.lorlatro.app.BridgeDriver.options;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.ConnectionQuality;
import io.livekit.android.room.participant.RemoteParticipant;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomParticipantsTest {
    private BridgeDriver app;

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void joinsAndLeavesAreListedAndSpokenAndOneParticipantCanBeSilencedLocally() throws Exception {
        app = IntercomHarness.launch();
        IntercomHarness.connect(app, "ttsEnabled", true);
        // Speech readiness is completed first so the later joins can be read out.
        ShadowTextToSpeech tts = IntercomDevice.readyTts(app);
        Room room = IntercomHarness.room(app);

        // Right after connecting a join is listed but not read out.
        RemoteParticipant ewa = new RemoteParticipant("rider-3", "Ewa");
        IntercomHarness.serverSends(app, new RoomEvent.ParticipantConnected(room, ewa));
        app.waitUntil(() -> IntercomDevice.participant(app, "rider-3") != null);
        // The two-argument participant is listed unmuted, while Bartek below, built with a third
        // argument of false, is listed as both muted and serverMuted.
        assertFalse(IntercomDevice.participant(app, "rider-3").getBoolean("muted"));

        // Moves the device clock 1600 ms past the connect so the next join is announced.
        IntercomDevice.advance(app, 1600);
        RemoteParticipant bartek = new RemoteParticipant("rider-2", "Bartek", false);
        bartek.setConnectionQuality(ConnectionQuality.GOOD);
        IntercomHarness.serverSends(app, new RoomEvent.ParticipantConnected(room, bartek));
        app.waitUntil(() -> tts.getSpokenTextList().contains("Bartek dołączył"));
        JSONObject listed = IntercomDevice.participant(app, "rider-2");
        assertEquals("Bartek", listed.getString("name"));
        assertTrue(listed.getBoolean("muted"));
        assertTrue(listed.getBoolean("serverMuted"));
        assertEquals("good", listed.getString("connectionQuality"));
        // Exactly one utterance: Ewa's earlier join was listed but never spoken.
        assertEquals(List.of("Bartek dołączył"), tts.getSpokenTextList());

        app.call("Intercom", "setParticipantMuted", options("identity", "rider-2", "muted", true));
        app.waitUntil(() -> IntercomDevice.participant(app, "rider-2").optBoolean("locallyMuted"));
        // Local mute zeroes only rider-2's volume; Ewa keeps 1.0.
        assertEquals(0.0, bartek.getAudioTrack().getVolume(), 0.0);
        assertEquals(1.0, ewa.getAudioTrack().getVolume(), 0.0);
        app.call("Intercom", "setParticipantMuted", options("identity", "rider-2", "muted", false));
        app.waitUntil(() -> !IntercomDevice.participant(app, "rider-2").optBoolean("locallyMuted"));
        assertEquals(1.0, bartek.getAudioTrack().getVolume(), 0.0);
        // A blank identity is refused with success false.
        assertFalse(app.call("Intercom", "setParticipantMuted", options("identity", " ", "muted", true)).getBoolean("success"));

        IntercomHarness.serverSends(app, new RoomEvent.ParticipantDisconnected(room, bartek));
        app.waitUntil(() -> tts.getSpokenTextList().contains("Bartek rozłączył się"));
        // Null means rider-2 is absent from the latest participantsChanged list.
        assertNull(IntercomDevice.participant(app, "rider-2"));
    }
}
