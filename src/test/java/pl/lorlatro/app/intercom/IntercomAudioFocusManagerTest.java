/*
 * Exercises IntercomAudioFocusManager against Robolectric's AudioManager. The test plays focus
 * changes straight into the listener the manager registered and switches the audio mode. It
 * collects each pause notice the manager reports into a list. Transient or full focus loss and a
 * ringing or in-call mode each pause the intercom, while a duck-only loss does not.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntercomAudioFocusManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);

    @Test
    public void focusLossAndCallModeEachHoldThePauseWithOneNoticePerChange() {
        List<Boolean> notices = new ArrayList<>();
        IntercomAudioFocusManager focus = new IntercomAudioFocusManager(context, audio, notices::add);
        // With no call under way, start() reports no pause.
        assertFalse(focus.start());
        // Robolectric records the focus request, so its listener can be called directly.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A duck-only loss leaves the notice list empty.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(List.of(), notices);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(List.of(true), notices);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Gain ends the pause (false) and a full loss starts it again (true), with one notice for
        // each change.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(List.of(true, false, true), notices);
        // Focus back does not end a pause the ringing still holds; leaving the call mode does.
        setMode(AudioManager.MODE_RINGTONE);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(focus.isGsmPaused());
        setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(List.of(true, false, true, false), notices);

        // A call already under way when it starts pauses at once, told by start() alone.
        focus.stop();
        setMode(AudioManager.MODE_IN_CALL);
        assertTrue(focus.start());
        assertEquals(List.of(true, false, true, false), notices);
    }

    /**
     * Idles the main looper so any mode-change callback queued there runs before the next
     * assertion.
     */
    private void setMode(int mode) {
        audio.setMode(mode);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
