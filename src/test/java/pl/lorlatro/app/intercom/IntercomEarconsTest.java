/*
 * Drives IntercomEarcons directly against Robolectric's text-to-speech shadow and the paused
 * main-looper clock to check the network-loss announcement. A loss is spoken only after five
 * seconds without a restore, a repeated loss restarts that wait, and the restore prompt follows
 * only a loss that was announced. Speech alone is enabled, the engine's init is completed by hand,
 * and the looper is then advanced in exact steps so each boundary is hit to the millisecond.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class IntercomEarconsTest {

    @Test
    public void lossIsAnnouncedAfterFiveQuietSecondsAndOnlyThatLossGetsARestorePrompt() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pl-PL"));
        IntercomEarcons earcons = new IntercomEarcons(RuntimeEnvironment.getApplication(), null);
        earcons.setEarconsEnabled(false);
        earcons.setTtsEnabled(true);
        // Lets queued main-looper work run before the last TextToSpeech instance is looked up.
        idle(0);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // A second loss restarts the 5 s window.
        earcons.onNetworkLost();
        idle(3000);
        earcons.onNetworkLost();
        // The second loss at 3000 ms restarts the window, so 4999 ms after it nothing has been
        // said and the announcement falls exactly on the idle(1) below.
        idle(4999);
        assertEquals(List.of(), tts.getSpokenTextList());
        idle(1);
        earcons.onNetworkRestored();
        idle(0);
        assertEquals(List.of("Brak zasięgu", "Wróciłeś do pokoju"), tts.getSpokenTextList());

        // A drop shorter than 5 s says nothing, and a reset silences the restore after a loss.
        earcons.onNetworkLost();
        idle(4000);
        earcons.onNetworkRestored();
        // Idling a further 5000 ms after the restore shows the cancelled 4 s drop stays silent
        // even past the window.
        idle(5000);
        earcons.onNetworkLost();
        idle(5000);
        // The loss above was announced, so only the reset keeps this restore from adding a prompt:
        // the list gains just the loss line.
        earcons.resetNetworkLossHysteresis();
        earcons.onNetworkRestored();
        idle(0);
        assertEquals(List.of("Brak zasięgu", "Wróciłeś do pokoju", "Brak zasięgu"), tts.getSpokenTextList());
        earcons.release();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
