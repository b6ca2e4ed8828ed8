/*
 * Connects a session through the bridge and drives it from outside the page. The notification's
 * first action toggles the mic mute and its second ends the session, while the media session's
 * headset-hook callback toggles the mute outside PTT and acts as push-to-talk in PTT. Each step is
 * checked through the stateChanged events and through the posted notification's title, status text
 * and action labels. Ending from the notification must emit disconnected with client_initiated,
 * stop the service and remove the notification.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorlatro.app.BridgeDriver.options;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomNotificationTest {
    /**
     * JUnit builds a new test instance per test, so this shadow is looked up afresh for each one.
     */
    private final ShadowNotificationManager notifications =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    private BridgeDriver app;

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void notificationAndHeadsetButtonControlTheSession() throws Exception {
        app = IntercomHarness.launch();
        IntercomHarness.connect(app);
        assertNotification("Cisza — VOX", "Wycisz");

        // Sending the first action's PendingIntent mutes; the state arrives asynchronously, hence
        // the wait.
        notification().actions[0].actionIntent.send();
        app.waitUntil(() -> IntercomHarness.lastState(app).optBoolean("localMuted"));
        assertNotification("Mikrofon wyciszony", "Wznów");

        // Outside PTT the headset button toggles the mute; in PTT it is held to talk.
        Object session = ReflectionHelpers.getField(ReflectionHelpers.getField(IntercomHarness.service(app), "mediaSession"), "mImpl");
        MediaSessionCompat.Callback headset = ReflectionHelpers.callInstanceMethod(session, "getCallback");
        press(headset, KeyEvent.ACTION_DOWN);
        press(headset, KeyEvent.ACTION_UP);
        // A full down-and-up press toggles the mute set by the notification back off.
        assertFalse(IntercomHarness.lastState(app).getBoolean("localMuted"));
        app.call("Intercom", "setMicMode", options("mode", "ptt"));
        press(headset, KeyEvent.ACTION_DOWN);
        // In PTT the key down alone starts transmitting and the notification switches to the PTT
        // transmit line.
        assertTrue(IntercomHarness.lastState(app).getBoolean("pttActive"));
        assertNotification("Nadajesz — PTT", "Wycisz");
        press(headset, KeyEvent.ACTION_UP);
        assertFalse(IntercomHarness.lastState(app).getBoolean("pttActive"));
        // Releasing ends transmitting without touching the mute.
        assertFalse(IntercomHarness.lastState(app).getBoolean("localMuted"));

        notification().actions[1].actionIntent.send();
        assertEquals("client_initiated", app.awaitEvent("disconnected").getString("reason"));
        app.waitUntil(() -> IntercomHarness.service(app) == null);
        // Null shows the notification was removed together with the service.
        assertNull(notification());
    }

    private void press(MediaSessionCompat.Callback headset, int action) {
        // A headset-hook key event wrapped in a media-button intent, as the callback receives it;
        // draining afterwards makes the state events land before the assertions.
        KeyEvent key = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_HEADSETHOOK, 0);
        headset.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key));
        app.drain();
    }

    private Notification notification() {
        return notifications.getNotification(IntercomNotificationHelper.NOTIFICATION_ID);
    }

    private void assertNotification(String status, String muteAction) {
        Notification shown = notification();
        assertEquals("Kanał 3", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(status, shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(muteAction, shown.actions[0].title.toString());
        assertEquals("Rozłącz", shown.actions[1].title.toString());
    }
}
