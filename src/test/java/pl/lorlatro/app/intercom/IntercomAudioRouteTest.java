/*
 * Checks intercom audio routing against Robolectric's AudioManager. The first test fakes earpiece,
 * speaker, wired and Bluetooth SCO devices and sets a preferred route through the Intercom bridge.
 * It expects each audioRouteChanged event, the state snapshot and the AudioManager's communication
 * device to agree. The second test runs IntercomAudioRouter alone on Android 11 and expects it to
 * leave Bluetooth for the earpiece when an SCO-disconnected broadcast arrives.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorlatro.app.BridgeDriver.options;

import android.Manifest;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomAudioRouteTest {
    /**
     * The application's own AudioManager, so devices added through its shadow are the ones the app
     * sees.
     */
    private final AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    private BridgeDriver app;

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void preferenceAndDevicesChooseTheCommunicationDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Only the earpiece and the speaker exist at launch.
        AudioDeviceInfo earpiece = plugIn(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        AudioDeviceInfo speaker = plugIn(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        app = IntercomHarness.launch();

        // Wired is preferred, so the earpiece serves until a headset comes.
        IntercomHarness.connect(app, "audioRoute", "wired");
        assertRoute("earpiece", "wired", earpiece, "Słuchawka telefonu", "earpiece", "speaker");
        AudioDeviceInfo wired = plugIn(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // Plugging in a wired headset switches the route without another call, and "wired" joins
        // the available list.
        assertRoute("wired", "wired", wired, "Słuchawki przewodowe", "earpiece", "speaker", "wired");

        // An explicit speaker choice wins over the wired headset that is still plugged in.
        app.call("Intercom", "setAudioRoute", options("route", "speaker"));
        assertRoute("speaker", "speaker", speaker, "Głośnik", "earpiece", "speaker", "wired");
        AudioDeviceInfo headset = plugIn(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // A Bluetooth device is labelled with its product name, not with a fixed Polish label.
        String name = headset.getProductName().toString();
        app.call("Intercom", "setAudioRoute", options("route", "bluetooth"));
        assertRoute("bluetooth_hfp", "bluetooth", headset, name, "earpiece", "speaker", "wired", "bluetooth_hfp");
        // With "auto", the Bluetooth headset stays in use while the preference reads "auto".
        app.call("Intercom", "setAudioRoute", options("route", "auto"));
        assertRoute("bluetooth_hfp", "auto", headset, name, "earpiece", "speaker", "wired", "bluetooth_hfp");

        // An unknown route name is refused.
        assertFalse(app.call("Intercom", "setAudioRoute", options("route", "radio")).getBoolean("success"));
    }

    @Test
    public void belowAndroid12AnScoLinkThatDropsFallsBackOffBluetooth() {
        // Forces SDK_INT to Android 11, the level below Android 12 that this case covers.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        // Android grants an app's own signature permission at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("pl.lorlatro.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        plugIn(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // Built directly, with no bridge or activity, and the looper is idled before its route is
        // read.
        IntercomAudioRouter router = new IntercomAudioRouter(RuntimeEnvironment.getApplication(), null);
        router.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IntercomSessionState.ActiveAudioRoute.BLUETOOTH_HFP, router.getActiveRoute());

        // Reports that the SCO audio link has dropped, the way the system does by broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IntercomSessionState.ActiveAudioRoute.EARPIECE, router.getActiveRoute());
        router.stop();
    }

    /**
     * Adds a fake device of the given type as both an available communication device and an output
     * device, then drains a running app so it sees the change. Each device's id is set to its
     * type, so two devices of one type would still share an id.
     */
    private AudioDeviceInfo plugIn(int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder gives every device id 0, and devices with the same id are equal.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", type);
        shadowOf(audioManager).addAvailableCommunicationDevice(device, false);
        shadowOf(audioManager).addOutputDevice(device, true);
        if (app != null) app.drain();
        return device;
    }

    /**
     * Waits until an audioRouteChanged event shows the route and the state shows the preference.
     * It then checks the event's details, the reported route and the communication device.
     */
    private void assertRoute(String route, String preferred, AudioDeviceInfo device, String label, String... available) throws Exception {
        app.waitUntil(() -> route.equals(app.awaitEvent("audioRouteChanged").optString("route"))
            && preferred.equals(IntercomHarness.lastState(app).optString("preferredAudioRoute")));
        JSONObject event = app.awaitEvent("audioRouteChanged");
        assertEquals(preferred, event.getString("preferred"));
        // Compared as JSON text, so the order of the routes matters.
        assertEquals(new JSONArray(List.of(available)).toString(), event.getJSONArray("availableRoutes").toString());
        assertEquals(label, event.getString("deviceLabel"));
        assertEquals(route, IntercomHarness.lastState(app).getString("audioRoute"));
        // assertSame needs the very device object handed to the shadow, not an equal one.
        assertSame(device, audioManager.getCommunicationDevice());
    }
}
