/*
 * Checks under Robolectric which session events play earcon tones and speak through
 * text-to-speech, and that the page's switches turn both off. It connects with ttsEnabled and
 * drives mute, mic mode and PTT calls plus server mute messages and a network loss. It then
 * compares the recorded tone values and spoken phrases. Time is advanced by hand through the
 * device helper, so the 5 s loss threshold is reached without real waiting.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pl.lorlatro.app.BridgeDriver.options;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomTonesAndSpeechTest {
    private BridgeDriver app;

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void sessionEventsPlayTonesAndSpeakUntilThePageSwitchesThemOff() throws Exception {
        List<Integer> tones = IntercomDevice.recordTones();
        app = IntercomHarness.launch();
        // ttsEnabled goes in the connect options; readyTts returns the shadow engine whose spoken
        // list is checked later.
        IntercomHarness.connect(app, "ttsEnabled", true);
        ShadowTextToSpeech tts = IntercomDevice.readyTts(app);

        app.call("Intercom", "setMuted", options("muted", true));
        app.call("Intercom", "setMuted", options("muted", false));
        app.call("Intercom", "setMicMode", options("mode", "ptt"));
        app.call("Intercom", "setPttActive", options("active", true));
        app.call("Intercom", "setPttActive", options("active", false));
        IntercomDevice.control(app, "{\"type\":\"server_mute\",\"user_id\":\"rider-1\",\"muted\":true}");
        IntercomDevice.control(app, "{\"type\":\"server_mute\",\"user_id\":\"rider-1\",\"muted\":false}");
        app.waitUntil(() -> tones.size() == 8);
        // The wait checks only the count, so this exact list pins both the values and their order.
        assertEquals(List.of(70, 90, 80, 80, 35, 35, 90, 130), tones);

        // A loss is announced once it has lasted 5 s, and the restore after it is announced too.
        IntercomDevice.network(app, false);
        // Exactly 5000 ms of simulated loss is enough for the loss to be announced before the
        // network returns.
        IntercomDevice.advance(app, 5000);
        IntercomDevice.network(app, true);
        app.waitUntil(() -> tones.size() == 12);
        // Loss and restore together add four values after the first eight.
        assertEquals(List.of(95, 140, 70, 110), tones.subList(8, 12));
        // One phrase for the loss and one for the restore, in that order.
        assertEquals(List.of("Brak zasięgu", "Wróciłeś do pokoju"), tts.getSpokenTextList());

        app.call("Intercom", "setEarconsEnabled", options("enabled", false));
        app.call("Intercom", "setTtsEnabled", options("enabled", false));
        // Both switches show up in the next emitted state.
        JSONObject state = IntercomHarness.lastState(app);
        assertFalse(state.getBoolean("earconsEnabled"));
        assertFalse(state.getBoolean("ttsEnabled"));
        // With earcons off, this mute, loss and restore add no tone, and with TTS off no phrase.
        app.call("Intercom", "setMuted", options("muted", true));
        IntercomDevice.network(app, false);
        IntercomDevice.advance(app, 5000);
        IntercomDevice.network(app, true);
        // Tones play in order, so the PTT tone after earcons come back is the next one written.
        app.call("Intercom", "setEarconsEnabled", options("enabled", true));
        app.call("Intercom", "setPttActive", options("active", true));
        app.waitUntil(() -> tones.size() > 12);
        // Index 12 is the first value after the earlier twelve, so finding the PTT tone there
        // shows the events while earcons were off wrote none.
        assertEquals(35, (int) tones.get(12));
        assertEquals(2, tts.getSpokenTextList().size());
    }
}
