/*
 * Checks end to end that a transient audio-focus loss, as a phone call causes, pauses a connected
 * session: the microphone publication is withdrawn, the state reads gsm_paused and a remote
 * participant's track volume drops to 0. Regained focus alone does not resume while the audio
 * manager is in call mode; only returning to MODE_NORMAL republishes the mic, reports connected
 * and restores volume 1. The focus listener is taken from the last focus request the app made, so
 * connecting must already have requested focus.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.RemoteParticipant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomGsmPauseTest {
    private BridgeDriver app;

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void phoneCallPausesTheSessionUntilFocusAndModeAreBack() throws Exception {
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        app = IntercomHarness.launch();
        IntercomHarness.connect(app);
        Room room = IntercomHarness.room(app);
        RemoteParticipant ewa = new RemoteParticipant("rider-3", "Ewa");
        IntercomHarness.serverSends(app, new RoomEvent.ParticipantConnected(room, ewa));
        // Both the mic publication and Ewa's listing are awaited so the pause assertions start
        // from a fully joined session.
        app.waitUntil(() -> IntercomDevice.micPublished(app) && IntercomDevice.participant(app, "rider-3") != null);

        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        app.waitUntil(() -> !IntercomDevice.micPublished(app));
        assertEquals("gsm_paused", IntercomHarness.lastState(app).getString("connectionState"));
        assertEquals(0.0, ewa.getAudioTrack().getVolume(), 0.0);

        // The call mode keeps the pause after focus comes back; leaving it resumes.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        app.drain();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app.drain();
        assertEquals("gsm_paused", IntercomHarness.lastState(app).getString("connectionState"));
        audioManager.setMode(AudioManager.MODE_NORMAL);
        app.waitUntil(() -> IntercomDevice.micPublished(app));
        assertEquals("connected", IntercomHarness.lastState(app).getString("connectionState"));
        assertEquals(1.0, ewa.getAudioTrack().getVolume(), 0.0);
    }
}
