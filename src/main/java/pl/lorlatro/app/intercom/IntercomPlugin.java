/*
 * Exposes intercom controls to the web layer as a Capacitor plugin, working through the shared
 * IntercomSessionBridge singleton. Most setters follow one pattern: when the bridge holds a
 * running IntercomForegroundService the change goes to the service, otherwise it is written into
 * the bridge's state snapshot. connect validates arguments, stages ConnectParams and a callback on
 * the bridge, then starts the foreground service, and the JS call is settled only through that
 * callback. IntercomMicProbe runs a standalone microphone level test while no service is running.
 * Bridge events reach JS through the sink installed in load. The static key handler lets a
 * hardware key drive push-to-talk.
 */
package pl.lorlatro.app.intercom;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(
        name = "Intercom",
        permissions = {
                @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
                @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
                @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
                @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        }
)
public class IntercomPlugin extends Plugin {

    private static final String DEFAULT_PROD_RECONNECT = "https://" + IntercomUrlValidator.PROD_HOST + IntercomUrlValidator.RECONNECT_PATH;

    // Taken from the process-wide singleton, so the service and the static key handler see the
    // same bridge and state as every plugin instance.
    private final IntercomSessionBridge bridge = IntercomSessionBridge.getInstance();
    private final IntercomMicProbe micProbe = new IntercomMicProbe(bridge);

    @Override
    public void load() {
        // The third argument retains events until a JS listener is attached, so events emitted
        // before the web layer subscribes are not dropped.
        bridge.setEventSink((name, data) -> notifyListeners(name, data, true));
    }

    @Override
    protected void handleOnDestroy() {
        // Teardown runs in reverse of setup: the probe and level streaming stop before the sink is
        // cleared, so nothing is left sending events to a plugin that is going away.
        micProbe.stop();
        bridge.setMicLevelStreaming(false);
        bridge.setEventSink(null);
        super.handleOnDestroy();
    }

    // Each permission is reported as a Capacitor state string. Permissions that do not exist on
    // the running SDK are reported as granted, because a capability that needs no grant should not
    // block the UI.
    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject permissions = new JSObject();
        permissions.put("microphone", capabilityPermission("microphone", true));
        permissions.put("bluetooth", capabilityPermission("bluetooth", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S));
        permissions.put("notifications", capabilityPermission("notifications", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU));

        JSObject result = new JSObject();
        result.put("platform", "android");
        result.put("supportsBackground", true);
        result.put("supportsBluetoothRouting", true);
        result.put("supportsHardwarePtt", true);
        result.put("permissions", permissions);
        call.resolve(result);
    }

    // Requests only the aliases that exist on the running SDK. On API 30, for example, only
    // microphone is requested; bluetooth and notifications are reported as granted in the result.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        List<String> aliases = new ArrayList<>();
        aliases.add("microphone");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            aliases.add("bluetooth");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            aliases.add("notifications");
        }
        String[] array = aliases.toArray(new String[0]);
        requestPermissionForAliases(array, call, "onPermissionsResult");
    }

    // The result checks each permission directly rather than using the framework's per-alias
    // results, so it always holds all three keys. Any permission the running SDK does not need
    // counts as granted.
    @PermissionCallback
    private void onPermissionsResult(PluginCall call) {
        // Returns without acting when the framework hands back no saved call, since there is
        // nothing left to resolve.
        if (call == null) {
            return;
        }
        JSObject result = new JSObject();
        result.put("microphone", isGranted(Manifest.permission.RECORD_AUDIO, true));
        result.put("bluetooth", isGranted(Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S));
        result.put("notifications", isGranted(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU));
        call.resolve(result);
    }

    @PluginMethod
    public void requestCameraPermission(PluginCall call) {
        // When the camera is already granted the call resolves at once, and no system dialog is
        // shown.
        if (isGranted(Manifest.permission.CAMERA, true)) {
            JSObject result = new JSObject();
            result.put("camera", true);
            call.resolve(result);
            return;
        }
        requestPermissionForAlias("camera", call, "onCameraPermissionResult");
    }

    @PermissionCallback
    private void onCameraPermissionResult(PluginCall call) {
        if (call == null) {
            return;
        }
        JSObject result = new JSObject();
        result.put("camera", isGranted(Manifest.permission.CAMERA, true));
        call.resolve(result);
    }

    // Checks are made in a fixed order: microphone permission, token, room name, RTC URL, then the
    // optional reconnect data. The first failure rejects with its own error code, and nothing is
    // staged or started unless every check passes.
    @PluginMethod
    public void connect(PluginCall call) {
        if (!isGranted(Manifest.permission.RECORD_AUDIO, true)) {
            call.reject("Brak uprawnienia do mikrofonu", "permission_denied");
            return;
        }
        String token = call.getString("token");
        String roomName = call.getString("roomName");
        if (token == null || token.trim().isEmpty()) {
            call.reject("Brak tokenu połączenia", "invalid_args");
            return;
        }
        if (!IntercomUrlValidator.isValidRoomName(roomName)) {
            call.reject("Nieprawidłowa nazwa pokoju", "invalid_args");
            return;
        }
        String rtcUrl;
        try {
            // The false flag disallows debug hosts, so only URLs the validator accepts for
            // production get through.
            rtcUrl = IntercomUrlValidator.requireValidRtcUrl(call.getString("rtcUrl"), false);
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage(), "invalid_url");
            return;
        }

        String reconnectToken = call.getString("reconnectToken");
        String reconnectEndpoint = call.getString("reconnectEndpoint");
        String normalizedReconnect = null;
        String reconnectUrl = null;
        // Reconnect details are used only when a non-blank reconnect token is sent. A missing
        // endpoint then falls back to the built-in default. Without a token both values stay null
        // and the endpoint argument is ignored, even if it is malformed.
        if (reconnectToken != null && !reconnectToken.trim().isEmpty()) {
            String endpoint = reconnectEndpoint;
            if (endpoint == null || endpoint.trim().isEmpty()) {
                endpoint = DEFAULT_PROD_RECONNECT;
            }
            try {
                reconnectUrl = IntercomUrlValidator.requireValidReconnectEndpoint(endpoint, false);
                normalizedReconnect = reconnectToken.trim();
            } catch (IllegalArgumentException e) {
                call.reject(e.getMessage(), "invalid_url");
                return;
            }
        }

        // Stored before the session starts; if the caller omits the key, null is passed on.
        bridge.setVoxThresholdDb(call.getDouble("voxThresholdDb"));

        // Optional fields fall back to fixed defaults: VOX mic mode, STANDARD sensitivity, AUTO
        // route and channel scope. Earcons default to on and the other flags to off.
        // Boolean.TRUE.equals guards against a null from getBoolean.
        IntercomSessionState.ConnectParams params = new IntercomSessionState.ConnectParams(
                rtcUrl,
                token.trim(),
                normalizedReconnect,
                reconnectUrl,
                roomName.trim(),
                call.getString("roomTitle"),
                call.getString("scopeKind", "channel"),
                call.getString("scopeId", ""),
                IntercomVoxGate.MicMode.parseOrDefault(call.getString("micMode"), IntercomVoxGate.MicMode.VOX),
                IntercomVoxGate.VoxSensitivity.parseOrDefault(call.getString("voxSensitivity"), IntercomVoxGate.VoxSensitivity.STANDARD),
                Boolean.TRUE.equals(call.getBoolean("leaderMode", false)),
                Boolean.TRUE.equals(call.getBoolean("ttsEnabled", false)),
                Boolean.TRUE.equals(call.getBoolean("earconsEnabled", true)),
                IntercomSessionState.AudioRoutePreference.parseOrDefault(call.getString("audioRoute"), IntercomSessionState.AudioRoutePreference.AUTO),
                call.getString("pttHardwareKey"),
                Boolean.TRUE.equals(call.getBoolean("startMuted", false)),
                Boolean.TRUE.equals(call.getBoolean("canModerate", false))
        );

        // The call is neither resolved nor rejected here. It stays pending until the bridge
        // reports success or failure through this callback.
        bridge.stageConnect(params, new IntercomSessionBridge.ConnectCallback() {
            @Override
            public void onConnectSuccess() {
                call.resolve();
            }

            @Override
            public void onConnectFailure(String code, String message) {
                call.reject(message, code);
            }
        });
        // The service is started only after the params are staged.
        Context ctx = getContext();
        Intent serviceIntent = new Intent(ctx, IntercomForegroundService.class)
                .setAction(IntercomForegroundService.ACTION_CONNECT);
        ContextCompat.startForegroundService(ctx, serviceIntent);
    }

    // Requires a running service and rejects without an error code otherwise. The reconnect token
    // is passed on unvalidated and may be null.
    @PluginMethod
    public void updateToken(PluginCall call) {
        String token = call.getString("token");
        if (token == null || token.trim().isEmpty()) {
            call.reject("Brak tokenu");
            return;
        }
        String reconnectToken = call.getString("reconnectToken");
        IntercomForegroundService service = bridge.getService();
        if (service == null) {
            call.reject("Sesja interkomu nie jest aktywna");
            return;
        }
        service.updateToken(token, reconnectToken);
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // With no running service the snapshot's credentials are cleared and its state set to
        // DISCONNECTED directly, so disconnect resolves whether or not a session exists.
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.disconnectFromUi();
        } else {
            bridge.getStateSnapshot().clearCredentialsAndReset(IntercomSessionState.ConnectionState.DISCONNECTED);
        }
        call.resolve();
    }

    @PluginMethod
    public void setMicMode(PluginCall call) {
        // Uses the strict parse, so an unknown or missing mode rejects the call rather than
        // falling back to a default.
        IntercomVoxGate.MicMode mode;
        try {
            mode = IntercomVoxGate.MicMode.parse(call.getString("mode"));
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage());
            return;
        }
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setMicMode(mode);
        } else {
            bridge.getStateSnapshot().setMicMode(mode);
        }
        call.resolve();
    }

    @PluginMethod
    public void setPttActive(PluginCall call) {
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setPttActive(active);
        } else {
            bridge.getStateSnapshot().setPttActive(active);
        }
        call.resolve();
    }

    @PluginMethod
    public void setMuted(PluginCall call) {
        boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setLocalMuted(muted);
        } else {
            bridge.getStateSnapshot().setLocalMuted(muted);
        }
        call.resolve();
    }

    @PluginMethod
    public void setVoxSensitivity(PluginCall call) {
        IntercomVoxGate.VoxSensitivity sensitivity;
        try {
            // The "level" key takes precedence, and "sensitivity" is read only when "level" is
            // absent.
            String raw = call.getString("level", call.getString("sensitivity"));
            sensitivity = IntercomVoxGate.VoxSensitivity.parse(raw);
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage());
            return;
        }
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setVoxSensitivity(sensitivity);
        } else {
            bridge.getStateSnapshot().setVoxSensitivity(sensitivity);
        }
        // The probe's gate is updated too, so a mic test already running picks up the new
        // sensitivity together with the current threshold.
        micProbe.updateGate(sensitivity, bridge.getVoxThresholdDb());
        call.resolve();
    }

    @PluginMethod
    public void setVoxThreshold(PluginCall call) {
        // Reads back what the bridge holds after the set and passes that value to the service and
        // probe, rather than the raw argument.
        bridge.setVoxThresholdDb(call.getDouble("thresholdDb"));
        Double voxThresholdDb = bridge.getVoxThresholdDb();
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setVoxThreshold(voxThresholdDb);
        }
        // Null sensitivity is passed because only the threshold changed here.
        micProbe.updateGate(null, voxThresholdDb);
        call.resolve();
    }

    @PluginMethod
    public void startMicTest(PluginCall call) {
        // Checks the Capacitor alias state, unlike connect, which queries the raw permission.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Brak dostępu do mikrofonu", "mic_denied");
            return;
        }
        // During a live session the standalone probe is stopped and levels are streamed from the
        // session instead, so the two never run at once.
        if (bridge.getService() != null) {
            micProbe.stop();
            bridge.setMicLevelStreaming(true);
            call.resolve();
            return;
        }
        // Streaming is turned off before the probe starts, so the probe is the only source of
        // levels.
        bridge.setMicLevelStreaming(false);
        boolean started = micProbe.start(
                bridge.getStateSnapshot().getVoxSensitivity(),
                bridge.getVoxThresholdDb()
        );
        if (started) {
            call.resolve();
        } else {
            call.reject("Mikrofon jest zajęty albo niedostępny", "mic_unavailable");
        }
    }

    @PluginMethod
    public void stopMicTest(PluginCall call) {
        bridge.setMicLevelStreaming(false);
        micProbe.stop();
        call.resolve();
    }

    @PluginMethod
    public void setParticipantMuted(PluginCall call) {
        String identity = call.getString("identity");
        if (identity == null || identity.trim().isEmpty()) {
            call.reject("Brak identyfikatora uczestnika");
            return;
        }
        boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
        IntercomForegroundService service = bridge.getService();
        // Per-participant muting applies only to a running session; with no service the call still
        // resolves, but nothing is recorded.
        if (service != null) {
            service.setParticipantLocallyMuted(identity.trim(), muted);
        }
        call.resolve();
    }

    @PluginMethod
    public void setAudioRoute(PluginCall call) {
        // A null default makes null mean a missing or unknown route, which is then rejected rather
        // than silently becoming AUTO.
        IntercomSessionState.AudioRoutePreference pref = IntercomSessionState.AudioRoutePreference.parseOrDefault(
                call.getString("route"), null);
        if (pref == null) {
            call.reject("Nieprawidłowa ścieżka audio");
            return;
        }
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setAudioRoute(pref);
        } else {
            bridge.getStateSnapshot().setPreferredAudioRoute(pref);
        }
        call.resolve();
    }

    @PluginMethod
    public void setTtsEnabled(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setTtsEnabled(enabled);
        } else {
            bridge.getStateSnapshot().setTtsEnabled(enabled);
        }
        call.resolve();
    }

    @PluginMethod
    public void setEarconsEnabled(PluginCall call) {
        // Unlike the other toggles, a missing flag here turns earcons on, which matches the
        // connect default.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setEarconsEnabled(enabled);
        } else {
            bridge.getStateSnapshot().setEarconsEnabled(enabled);
        }
        call.resolve();
    }

    @PluginMethod
    public void setPttHardwareKey(PluginCall call) {
        String keyCode = call.getString("keyCode");
        // A blank or missing key becomes null, which clears the binding; handleDispatchKeyEvent
        // ignores keys while it is null.
        String normalized = keyCode == null || keyCode.trim().isEmpty() ? null : keyCode.trim();
        IntercomForegroundService service = bridge.getService();
        if (service != null) {
            service.setPttHardwareKey(normalized);
        } else {
            bridge.getStateSnapshot().setPttHardwareKey(normalized);
        }
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(IntercomSessionBridge.stateToJson(bridge.getStateSnapshot()));
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Brak aktywności");
            return;
        }
        // The intents are started on the UI thread. The battery optimisation screen is used when
        // some activity resolves it; otherwise, or if starting it throws, the app's details screen
        // is opened, and the call is rejected only when that fails as well.
        getActivity().runOnUiThread(() -> {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", getContext().getPackageName(), null));
            try {
                Intent battery = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                if (battery.resolveActivity(getContext().getPackageManager()) == null) {
                    battery = fallback;
                }
                getActivity().startActivity(battery);
                call.resolve();
            } catch (Exception e) {
                try {
                    getActivity().startActivity(fallback);
                    call.resolve();
                } catch (Exception ex) {
                    call.reject("Nie można otworzyć ustawień baterii", ex);
                }
            }
        });
    }

    /**
     * Drives PTT from the configured hardware key while connected in PTT mode.
     * Returns true when the key event was consumed.
     */
    public static boolean handleDispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }
        IntercomSessionBridge bridge = IntercomSessionBridge.getInstance();
        IntercomForegroundService service = bridge.getService();
        if (service == null) {
            return false;
        }
        // Reads the live service state rather than the bridge snapshot, so the key only counts
        // while the session is actually CONNECTED and in PTT mode.
        IntercomSessionState snapshot = service.getSessionState();
        if (snapshot.getConnectionState() != IntercomSessionState.ConnectionState.CONNECTED) {
            return false;
        }
        if (snapshot.getMicMode() != IntercomVoxGate.MicMode.PTT) {
            return false;
        }
        String hardwareKey = snapshot.getPttHardwareKey();
        if (hardwareKey == null || hardwareKey.isEmpty()) {
            return false;
        }
        if (!matchesHardwareKey(hardwareKey, event.getKeyCode())) {
            return false;
        }
        // Only the first ACTION_DOWN starts transmitting, so auto-repeat while the key is held
        // does nothing. Repeat events are still consumed, though, so a held volume key does not
        // change the volume.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            service.setPttActive(true);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            service.setPttActive(false);
        }
        return true;
    }

    // Matches case-insensitively, with or without a keycode_ prefix. "VolumeUp" matches
    // KEYCODE_VOLUME_UP through the explicit alias. "camera" matches KEYCODE_CAMERA because
    // keyCodeToString gives "KEYCODE_CAMERA", which lowercases to "keycode_" + "camera".
    private static boolean matchesHardwareKey(String configured, int keyCode) {
        String normalized = configured.trim().toLowerCase(Locale.ROOT);
        if ("volumeup".equals(normalized) || "keycode_volume_up".equals(normalized)) {
            return keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        }
        if ("volumedown".equals(normalized) || "keycode_volume_down".equals(normalized)) {
            return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
        }
        String keyName = KeyEvent.keyCodeToString(keyCode).toLowerCase(Locale.ROOT);
        return keyName.equals(normalized) || keyName.equals("keycode_" + normalized);
    }

    // Returns true when required is false, so a permission that does not exist on the running SDK
    // counts as granted.
    private boolean isGranted(String permission, boolean required) {
        if (!required) {
            return true;
        }
        return ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private String capabilityPermission(String alias, boolean required) {
        if (!required) {
            return PermissionState.GRANTED.toString();
        }
        PermissionState state = getPermissionState(alias);
        if (state == PermissionState.GRANTED) {
            return PermissionState.GRANTED.toString();
        }
        // Any other state, including prompt-with-rationale, is reported as prompt.
        if (state == PermissionState.DENIED) {
            return PermissionState.DENIED.toString();
        }
        return PermissionState.PROMPT.toString();
    }
}
