/*
 * Checks the plugin's device-facing calls through the bridge. getCapabilities reports the platform
 * and the microphone, Bluetooth and notification permission states; requestPermissions asks for
 * the three runtime permissions in one dialog and answers with each grant; requestCameraPermission
 * opens a dialog only while the camera is not granted. openBatterySettings opens the
 * battery-optimisation screen when an activity handles it, and otherwise the app-details screen
 * for this package. Permission requests are posted and their replies awaited, because a reply
 * comes only once the dialog is answered.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomPluginTest {
    private BridgeDriver app;

    @After
    public void finish() {
        if (app != null) app.finish();
    }

    @Test
    public void permissionsAreReportedAndRequestedForSdk35() throws Exception {
        app = BridgeDriver.launch(null);
        JSONObject capabilities = data(app.call("Intercom", "getCapabilities", null));
        assertEquals("android", capabilities.getString("platform"));
        // Before any request every permission reads prompt.
        assertEquals("prompt prompt prompt", permissions(capabilities));

        // post returns a request id at once; the reply is held until the dialog is answered.
        String request = app.post("Intercom", "requestPermissions", null);
        app.waitUntil(app::permissionDialogOpen);
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(
            List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(asked.requestedPermissions));
        // The user allows the microphone and Bluetooth and refuses notifications.
        app.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        JSONObject answer = data(app.awaitReply(request));
        // Notifications were not granted, so they read false in the reply and denied in the
        // capabilities afterwards.
        assertEquals("true true false", answer.getBoolean("microphone") + " " + answer.getBoolean("bluetooth") + " " + answer.getBoolean("notifications"));
        assertEquals("granted granted denied", permissions(data(app.call("Intercom", "getCapabilities", null))));

        // A later request opens its own dialog; once granted, the camera is not asked for again.
        String camera = app.post("Intercom", "requestCameraPermission", null);
        app.waitUntil(app::permissionDialogOpen);
        app.grant(Manifest.permission.CAMERA);
        assertTrue(data(app.awaitReply(camera)).getBoolean("camera"));
        // Once granted, the camera request answers synchronously through call, and no dialog
        // opens.
        assertTrue(data(app.call("Intercom", "requestCameraPermission", null)).getBoolean("camera"));
        assertFalse(app.permissionDialogOpen());
    }

    @Test
    public void batterySettingsOpenTheOptimisationScreenOrElseTheAppDetails() throws Exception {
        app = BridgeDriver.launch(null);
        // With nothing resolving the optimisation action the call still succeeds and falls back to
        // the app-details intent.
        assertTrue(app.call("Intercom", "openBatterySettings", null).getBoolean("success"));
        Intent details = app.startedActivities.get(app.startedActivities.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:pl.lorlatro.app"), details.getData());

        // Registers a settings activity whose filter has the optimisation action and
        // CATEGORY_DEFAULT, which implicit activity intents need in order to match.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.BatterySaverSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(settings, filter);
        assertTrue(app.call("Intercom", "openBatterySettings", null).getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            app.startedActivities.get(app.startedActivities.size() - 1).getAction());
    }

    /**
     * Fails with the whole reply printed when success is false, and otherwise returns its data
     * object.
     */
    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * Joins the three states in a fixed order so a single string comparison checks them all.
     */
    private static String permissions(JSONObject capabilities) throws Exception {
        JSONObject permissions = capabilities.getJSONObject("permissions");
        return permissions.getString("microphone") + " " + permissions.getString("bluetooth") + " " + permissions.getString("notifications");
    }
}
