/*
 * Drives intercom audio through a fake microphone: every AudioRecord read returns a 1 kHz sine at
 * the test's current peak, paced like real 48 kHz capture. One test joins a session and watches
 * the VOX gate open on speech only after its attack time and close after its hold time, with
 * zeroed frames sent while it is closed. The other runs the mic test before and during a session.
 * It expects throttled micLevel events from a MicProbe thread first and from the session's capture
 * later.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import io.livekit.android.room.participant.LocalParticipant;
import io.livekit.android.room.track.LocalAudioTrack;
import io.livekit.android.room.track.Track;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomAudioTest {
    /**
     * Peak of the speech tone, about a quarter of the 16-bit full scale of 32768.
     */
    private static final int SPEECH = 8000;

    private BridgeDriver app;
    /** Peak of the 1 kHz tone the microphone hears, and how many samples it gave since it changed. */
    private volatile int amplitude = 100;
    private final AtomicLong samplesAtAmplitude = new AtomicLong();

    @Before
    public void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    // 48 samples last 1 ms, so a 480-sample read sleeps 10 ms.
                    Thread.sleep(size / 48); // a device's read waits for its audio at 48 kHz
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                }
                // The sample counter runs on across reads, so the sine stays continuous from one
                // buffer to the next.
                for (int i = 0; i < size; i++, sample++)
                    audio[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 1000 * sample / 48_000));
                // Counts every sample handed out since the last hear(), whatever its peak.
                samplesAtAmplitude.addAndGet(size);
                return size;
            }
        });
    }

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void voxOnTheLiveMicrophoneOpensAfterTheAttackAndClosesAfterTheHold() throws Exception {
        app = IntercomHarness.launch();
        IntercomHarness.connect(app);
        LocalParticipant local = IntercomHarness.room(app).getLocalParticipant();
        app.waitUntil(() -> local.getTrackPublication(Track.Source.MICROPHONE) != null);
        LocalAudioTrack track = (LocalAudioTrack) local.getTrackPublication(Track.Source.MICROPHONE).getTrack();

        // Below the open threshold the gate stays closed and the room gets zeroed frames.
        long sent = track.getFramesSent();
        app.waitUntil(() -> track.getFramesSent() > sent + 3);
        // A 480-sample frame is 10 ms at 48 kHz. All zeros means the closed gate sent silence in
        // place of the tone at peak 100.
        assertArrayEquals(new short[480], track.getLastSentFrame());

        hear(SPEECH);
        app.waitUntil(() -> IntercomHarness.lastState(app).optBoolean("isTransmitting"));
        // Attack in ms times 48 samples per ms is the least audio that must have been heard at the
        // new peak. Reading the counter once isTransmitting is true shows the gate waited at least
        // that long.
        assertTrue(samplesAtAmplitude.get() >= 48 * IntercomVoxGate.VoxSensitivity.STANDARD.getAttackMs());
        // A nonzero sample shows the tone now reaches the room. With 48 samples per cycle, index
        // 12 is a quarter cycle from index 0, so the two are never both zero crossings.
        app.waitUntil(() -> track.getLastSentFrame()[12] != 0);

        hear(0);
        app.waitUntil(() -> !IntercomHarness.lastState(app).optBoolean("isTransmitting"));
        // The same check for the hold: closing must wait hold ms of silence, at 48 samples each.
        assertTrue(samplesAtAmplitude.get() >= 48 * IntercomVoxGate.VoxSensitivity.STANDARD.getHoldMs());
    }

    @Test
    public void micTestSendsThrottledLevelsFromTheProbeOrElseTheSession() throws Exception {
        app = BridgeDriver.launch(null);
        for (String event : IntercomHarness.EVENTS) app.listen("Intercom", event);
        // Before RECORD_AUDIO is granted, the mic test fails with code mic_denied.
        JSONObject denied = app.call("Intercom", "startMicTest", null);
        assertEquals("mic_denied", denied.getJSONObject("error").getString("code"));
        app.grant(Manifest.permission.RECORD_AUDIO);

        hear(SPEECH);
        long started = System.currentTimeMillis();
        // The start time is taken just before startMicTest, so elapsed bounds the whole window in
        // which levels could arrive.
        ok("startMicTest");
        app.waitUntil(() -> app.events("micLevel").size() >= 4);
        assertTrue(probeRunning());
        ok("stopMicTest");
        long elapsed = System.currentTimeMillis() - started;
        app.waitUntil(() -> !probeRunning()); // stopping waits at most 300 ms for the probe's thread
        List<JSONObject> levels = app.events("micLevel");
        // The bound allows one level per 80 ms plus one: with 400 ms elapsed, at most 6 levels
        // pass.
        assertTrue(levels.size() + " levels in " + elapsed + " ms", levels.size() <= elapsed / 80 + 1);
        JSONObject level = levels.get(levels.size() - 1);
        // A sine of peak 8000 has RMS 8000/√2 ≈ 5657, and 20·log10(5657/32768) ≈ -15.3, within 1.0
        // of -15.2.
        assertEquals(-15.2, level.getDouble("db"), 1.0);
        // At that level the gate reads as open.
        assertTrue(level.getBoolean("gateOpen"));

        // During a session the levels come from the session's own capture.
        IntercomHarness.connect(app);
        int before = app.events("micLevel").size();
        ok("startMicTest");
        app.waitUntil(() -> app.events("micLevel").size() >= before + 3);
        // No MicProbe thread starts while a session is already capturing.
        assertFalse(probeRunning());
        ok("stopMicTest");
        LocalAudioTrack track = (LocalAudioTrack) IntercomHarness.room(app).getLocalParticipant()
            .getTrackPublication(Track.Source.MICROPHONE).getTrack();
        // Records the count after ten-plus frames and checks that ten more frames add no level, so
        // stopMicTest also stopped the session's levels.
        int[] counted = new int[1];
        for (int round = 0; round < 2; round++) {
            long frames = track.getFramesSent();
            app.waitUntil(() -> track.getFramesSent() > frames + 10);
            if (round == 0) counted[0] = app.events("micLevel").size();
        }
        assertEquals(counted[0], app.events("micLevel").size());
    }

    /**
     * Sets the tone peak heard from now on, with 0 for silence. amplitude is volatile because the
     * capture thread reads it while the test thread writes it.
     */
    private void hear(int peak) {
        samplesAtAmplitude.set(0); // before the change, so no sample at the new peak goes uncounted
        amplitude = peak;
    }

    private void ok(String method) throws Exception {
        JSONObject reply = app.call("Intercom", method, null);
        assertTrue(reply.toString(), reply.getBoolean("success"));
    }

    /**
     * Thread.getAllStackTraces covers live threads, so this finds the probe by the MicProbe ending
     * of its thread name.
     */
    private static boolean probeRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().endsWith("MicProbe"));
    }
}
