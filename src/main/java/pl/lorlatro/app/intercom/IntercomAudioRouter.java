/*
 * Drives audio for a LiveKit intercom session. start saves the current audio mode and speakerphone
 * state, registers device and route watchers, and asks the focus manager whether a phone call is
 * already under way; if none is, it enters communication mode and picks an output. Every trigger
 * (device added or removed, preference change, end of a phone-call pause, legacy SCO and headset
 * broadcasts) ends in applyRouteOnMainThread. That method gets a target from
 * IntercomSessionState.selectRoute and applies it through the communication-device API on Android
 * 12+ or through speakerphone and Bluetooth SCO calls on older versions. Each result goes to the
 * Listener as a snapshot; during a phone-call pause routing is released and nothing is applied,
 * and stop restores the saved mode and speakerphone state.
 */
package pl.lorlatro.app.intercom;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import io.livekit.android.audio.AudioHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * LiveKit {@link AudioHandler} dla intercomu: focus telefoniczny, routing i świadomość
 * Bluetooth HFP / wired / speaker od {@link #start()} do {@link #stop()}.
 */
public final class IntercomAudioRouter implements AudioHandler {

    /**
     * Receives route snapshots after each route application or platform route change, and pause
     * notices when a phone call takes over or releases the audio.
     */
    public interface Listener {
        /**
         * The label is the Bluetooth product name when it can be read, otherwise the active
         * route's Polish label; emitRouteSnapshot never passes a blank one.
         */
        void onAudioRouteChanged(
                @NonNull IntercomSessionState.ActiveAudioRoute activeRoute,
                @NonNull IntercomSessionState.AudioRoutePreference preference,
                @NonNull List<IntercomSessionState.ActiveAudioRoute> availableRoutes,
                @NonNull String bluetoothDeviceLabel
        );

        /**
         * Also called once with true from start when the focus manager reports a phone call
         * already active at start.
         */
        void onGsmPauseChanged(boolean paused);
    }

    /**
     * Time legacy SCO has to report itself on before onScoTimeout gives up on Bluetooth.
     */
    private static final long SCO_TIMEOUT_MS = 3_000L;

    private final Context context;
    private final AudioManager audioManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IntercomAudioFocusManager focusManager;
    private final Listener listener;

    /**
     * Read without the lock by device, route and broadcast callbacks, while start and stop change
     * it under the lock.
     */
    private volatile boolean started;
    /**
     * A null passed to setPreferredRoute maps back to AUTO.
     */
    private IntercomSessionState.AudioRoutePreference preferredRoute = IntercomSessionState.AudioRoutePreference.AUTO;
    /**
     * Last route reported to the listener; it also serves as the label fallback when no device or
     * name is available.
     */
    private IntercomSessionState.ActiveAudioRoute activeRoute = IntercomSessionState.ActiveAudioRoute.EARPIECE;
    private AudioDeviceCallback audioDeviceCallback;
    @Nullable
    private Object commDeviceListenerObj;
    @Nullable
    private BroadcastReceiver legacyAudioReceiver;

    /**
     * Captured by start and written back by stop.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeakerphoneOn;
    /**
     * True from the request to start Bluetooth SCO until it is stopped or a disconnect broadcast
     * arrives. It stops repeated startBluetoothSco calls and gates both the timeout and the
     * disconnect handling.
     */
    private boolean scoStarted;
    /** Fallback poza Bluetooth po timeoucie lub błędzie SCO — reset przy dodaniu urządzeń lub zmianie preferencji. */
    private boolean scoFallbackToNonBt;

    /**
     * One shared instance, so removeCallbacks cancels exactly the pending timeout.
     */
    private final Runnable scoTimeoutRunnable = this::onScoTimeout;

    /**
     * Keeps the application context only, so the receiver and focus manager registrations do not
     * hold the caller's context.
     */
    public IntercomAudioRouter(@NonNull Context context, @Nullable Listener listener) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        // The focus manager reports phone-call pauses through handleGsmPauseChanged, which is
        // inert until start sets started.
        this.focusManager = new IntercomAudioFocusManager(
                this.context,
                this.audioManager,
                this::handleGsmPauseChanged
        );
    }

    /**
     * Clearing the fallback flag lets a new preference retry Bluetooth after a failed SCO attempt.
     * During a pause nothing is posted; the route is applied when the pause ends.
     */
    public synchronized void setPreferredRoute(@Nullable IntercomSessionState.AudioRoutePreference preference) {
        this.preferredRoute = preference != null ? preference : IntercomSessionState.AudioRoutePreference.AUTO;
        this.scoFallbackToNonBt = false;
        if (started && !focusManager.isGsmPaused()) {
            mainHandler.post(this::applyRouteOnMainThread);
        }
    }

    @NonNull
    public synchronized IntercomSessionState.AudioRoutePreference getPreferredRoute() {
        return preferredRoute;
    }

    @NonNull
    public synchronized IntercomSessionState.ActiveAudioRoute getActiveRoute() {
        return activeRoute;
    }

    @Override
    public synchronized void start() {
        // A second start is ignored, and a missing AudioManager makes both start and stop no-ops.
        if (started || audioManager == null) {
            return;
        }
        started = true;
        scoFallbackToNonBt = false;
        // Saved before any mode or speakerphone change so stop can restore what was there before
        // the session.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = isLegacySpeakerphoneOn();

        // Callbacks go in before focus is taken. They check isGsmPaused themselves, so an event
        // arriving early cannot route audio during a phone call.
        registerPlatformCallbacks();
        // A true result is handled as a phone call already under way: the mode is left alone, no
        // route is applied, and the listener hears paused=true. Routing waits until the focus
        // manager reports the pause is over.
        boolean gsmOnStart = focusManager.start();
        if (!gsmOnStart) {
            // Communication mode is set first; the route is then applied later on the main looper.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mainHandler.post(this::applyRouteOnMainThread);
        } else if (listener != null) {
            listener.onGsmPauseChanged(true);
        }
    }

    @Override
    public synchronized void stop() {
        // Order matters: cancel the SCO timeout, drop focus, and unregister the callbacks so
        // nothing re-applies a route; only then release SCO or the communication device and
        // restore the speakerphone and mode. Failures during restore are swallowed so shutdown
        // always completes.
        if (!started || audioManager == null) {
            return;
        }
        started = false;
        mainHandler.removeCallbacks(scoTimeoutRunnable);
        focusManager.stop();
        unregisterPlatformCallbacks();
        releaseRoutingForExternalCall();

        try {
            setLegacySpeakerphoneOn(savedSpeakerphoneOn);
            audioManager.setMode(savedAudioMode);
        } catch (Exception ignored) {
            // ignore mode restore on shutdown
        }
    }

    /**
     * Pause releases routing but keeps the callbacks registered; resume re-enters communication
     * mode and re-applies the route. The listener is told in both cases.
     */
    private void handleGsmPauseChanged(boolean paused) {
        if (!started) {
            return;
        }
        if (paused) {
            releaseRoutingForExternalCall();
        } else {
            try {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } catch (Exception ignored) {
                // ignore
            }
            mainHandler.post(this::applyRouteOnMainThread);
        }
        if (listener != null) {
            listener.onGsmPauseChanged(paused);
        }
    }

    /**
     * Runs SCO_TIMEOUT_MS after startBluetoothSco, only below Android 12 and only while SCO is
     * still requested. If SCO is still not on, the fallback flag makes the next pass hand
     * selectRoute no classic SCO. stopLegacySco runs first so scoStarted is false when the route
     * is re-applied.
     */
    private void onScoTimeout() {
        if (!started || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                || audioManager == null || !scoStarted) {
            return;
        }
        if (!audioManager.isBluetoothScoOn()) {
            scoFallbackToNonBt = true;
            stopLegacySco();
            applyRouteOnMainThread();
        }
    }

    /**
     * Used for phone-call pauses and for stop. It leaves the audio mode to the caller; only stop
     * restores it.
     */
    private void releaseRoutingForExternalCall() {
        mainHandler.removeCallbacks(scoTimeoutRunnable);
        stopLegacySco();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audioManager != null) {
            try {
                audioManager.clearCommunicationDevice();
            } catch (Exception ignored) {
                // ignore
            }
        }
    }

    private void registerPlatformCallbacks() {
        // Runs on mainHandler. An added device clears the fallback so a newly connected headset
        // gets a fresh SCO attempt; a removal only re-applies the route.
        audioDeviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                if (started && !focusManager.isGsmPaused()) {
                    scoFallbackToNonBt = false;
                    applyRouteOnMainThread();
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                if (started && !focusManager.isGsmPaused()) {
                    applyRouteOnMainThread();
                }
            }
        };
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler);

        // Android 12+ watches communication-device changes; older versions rely on SCO state,
        // headset-plug and becoming-noisy broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerApi31CommListener();
        } else {
            registerLegacyReceiver();
        }
    }

    /**
     * Each removal has its own try, so one failure does not leave the others registered. The
     * fields are cleared so a later start registers fresh instances.
     */
    private void unregisterPlatformCallbacks() {
        if (audioDeviceCallback != null) {
            try {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            } catch (Exception ignored) {
                // ignore
            }
            audioDeviceCallback = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && commDeviceListenerObj instanceof AudioManager.OnCommunicationDeviceChangedListener) {
            AudioManager.OnCommunicationDeviceChangedListener listenerInstance =
                    (AudioManager.OnCommunicationDeviceChangedListener) commDeviceListenerObj;
            try {
                audioManager.removeOnCommunicationDeviceChangedListener(listenerInstance);
            } catch (Exception ignored) {
                // ignore
            }
        }
        commDeviceListenerObj = null;
        if (legacyAudioReceiver != null) {
            try {
                context.unregisterReceiver(legacyAudioReceiver);
            } catch (Exception ignored) {
                // ignore
            }
            legacyAudioReceiver = null;
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private void registerApi31CommListener() {
        // Mirrors whatever device the system reports into activeRoute and the listener without
        // choosing a device itself, so changes made by the system are reported too.
        AudioManager.OnCommunicationDeviceChangedListener commListener = device -> {
            if (!started || focusManager.isGsmPaused()) {
                return;
            }
            activeRoute = mapDeviceToRoute(device);
            emitRouteSnapshot(readDeviceLabel(device));
        };
        commDeviceListenerObj = commListener;
        // The main executor keeps this listener on the same thread as the other callbacks.
        audioManager.addOnCommunicationDeviceChangedListener(
                ContextCompat.getMainExecutor(context),
                commListener
        );
    }

    private void registerLegacyReceiver() {
        legacyAudioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!started || intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    // A missing extra defaults to ERROR, which matches neither branch below and is
                    // ignored.
                    int state = intent.getIntExtra(
                            AudioManager.EXTRA_SCO_AUDIO_STATE,
                            AudioManager.SCO_AUDIO_STATE_ERROR
                    );
                    // SCO is up: cancel the timeout and report HFP with the generic route label.
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        mainHandler.removeCallbacks(scoTimeoutRunnable);
                        activeRoute = IntercomSessionState.ActiveAudioRoute.BLUETOOTH_HFP;
                        emitRouteSnapshot(activeRoute.getLabelPl());
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && scoStarted) {
                        // A link that drops falls back off Bluetooth as the timeout would; the
                        // sticky state replayed at registration is older than this attempt.
                        mainHandler.removeCallbacks(scoTimeoutRunnable);
                        scoStarted = false;
                        scoFallbackToNonBt = !isInitialStickyBroadcast();
                        applyRouteOnMainThread();
                    }
                } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)
                        || AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                    applyRouteOnMainThread();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        ContextCompat.registerReceiver(
                context,
                legacyAudioReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    /**
     * Common end point for every trigger; it does nothing while stopped, without an AudioManager,
     * or during a phone-call pause.
     */
    private void applyRouteOnMainThread() {
        if (!started || audioManager == null || focusManager.isGsmPaused()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyRouteApi31();
        } else {
            applyRouteLegacy();
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private void applyRouteApi31() {
        // Keeps the first device of each type from the communication-device list; later duplicates
        // are skipped.
        List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
        AudioDeviceInfo bleSco = null;
        AudioDeviceInfo classicSco = null;
        AudioDeviceInfo wired = null;
        AudioDeviceInfo speaker = null;
        AudioDeviceInfo earpiece = null;

        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLE_HEADSET && bleSco == null) {
                bleSco = device;
            } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && classicSco == null) {
                classicSco = device;
            } else if (isWiredType(type) && wired == null) {
                wired = device;
            } else if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && speaker == null) {
                speaker = device;
            } else if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && earpiece == null) {
                earpiece = device;
            }
        }

        // Without BLUETOOTH_CONNECT, Bluetooth devices are reported to selectRoute as absent.
        // Speaker and earpiece are not passed at all, since the switch below handles them.
        boolean bluetoothPermission = hasBluetoothPermission();
        IntercomSessionState.ActiveAudioRoute target = IntercomSessionState.selectRoute(
                preferredRoute,
                bleSco != null && bluetoothPermission,
                classicSco != null && bluetoothPermission,
                wired != null
        );

        // Example: EARPIECE on a device with no earpiece in the list uses the speaker instead. A
        // target whose device was not found leaves toSet null.
        AudioDeviceInfo toSet = null;
        switch (target) {
            case BLUETOOTH_LE:
                toSet = bleSco;
                break;
            case BLUETOOTH_HFP:
                toSet = classicSco;
                break;
            case WIRED:
                toSet = wired;
                break;
            case SPEAKER:
                toSet = speaker;
                break;
            case EARPIECE:
                toSet = earpiece != null ? earpiece : speaker;
                break;
            default:
                throw new IllegalStateException("Unexpected route: " + target);
        }

        boolean applied = false;
        if (toSet != null) {
            try {
                applied = audioManager.setCommunicationDevice(toSet);
            } catch (Exception ignored) {
                applied = false;
            }
        }
        // When nothing was set or setting failed, the device the system is actually using is
        // reported instead; a null result maps to EARPIECE.
        if (!applied) {
            try {
                toSet = audioManager.getCommunicationDevice();
            } catch (Exception ignored) {
                toSet = null;
            }
        }
        activeRoute = mapDeviceToRoute(toSet);
        emitRouteSnapshot(readDeviceLabel(toSet));
    }

    /**
     * Older versions work from the output list; Bluetooth LE is never offered here, and classic
     * SCO is hidden once the fallback flag is set.
     */
    private void applyRouteLegacy() {
        AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean hasClassicSco = false;
        boolean hasWired = false;
        String classicLabel = null;

        for (AudioDeviceInfo device : outputs) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                hasClassicSco = true;
                if (classicLabel == null) {
                    classicLabel = readDeviceLabel(device);
                }
            } else if (isWiredType(type)) {
                hasWired = true;
            }
        }

        // Example: after a timeout scoFallbackToNonBt is true, so even with an SCO output present
        // the second availability argument is false.
        IntercomSessionState.ActiveAudioRoute target = IntercomSessionState.selectRoute(
                preferredRoute,
                false,
                hasClassicSco && !scoFallbackToNonBt,
                hasWired
        );

        // Bluetooth needs the speakerphone off. SCO is started only once per attempt, and the
        // timeout is re-armed with each new request.
        if (target == IntercomSessionState.ActiveAudioRoute.BLUETOOTH_HFP) {
            setLegacySpeakerphoneOn(false);
            if (!scoStarted) {
                scoStarted = true;
                try {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    mainHandler.removeCallbacks(scoTimeoutRunnable);
                    mainHandler.postDelayed(scoTimeoutRunnable, SCO_TIMEOUT_MS);
                } catch (Exception e) {
                    scoStarted = false;
                    scoFallbackToNonBt = true;
                    applyRouteLegacy();
                    return;
                }
            }
            // HFP is reported as soon as SCO is requested, before the connected broadcast, using
            // the device's product name when readable.
            activeRoute = IntercomSessionState.ActiveAudioRoute.BLUETOOTH_HFP;
            emitRouteSnapshot(classicLabel != null ? classicLabel : activeRoute.getLabelPl());
            return;
        }

        // Any other target stops requested SCO; the speakerphone is on only for SPEAKER, so wired
        // and earpiece both rely on it being off.
        stopLegacySco();
        setLegacySpeakerphoneOn(target == IntercomSessionState.ActiveAudioRoute.SPEAKER);
        activeRoute = target;
        emitRouteSnapshot(activeRoute.getLabelPl());
    }

    /**
     * Can be called repeatedly; the AudioManager is touched only while SCO was requested, and the
     * pending timeout is always cancelled.
     */
    private void stopLegacySco() {
        mainHandler.removeCallbacks(scoTimeoutRunnable);
        if (scoStarted && audioManager != null) {
            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            } catch (Exception ignored) {
                // ignore
            }
        }
        scoStarted = false;
    }

    /**
     * The deprecated speakerphone calls serve both the save and restore in start and stop and the
     * legacy routing.
     */
    @SuppressWarnings("deprecation")
    private boolean isLegacySpeakerphoneOn() {
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    @SuppressWarnings("deprecation")
    private void setLegacySpeakerphoneOn(boolean on) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Blank or null labels fall back to the active route's Polish label; other labels are trimmed.
     */
    private void emitRouteSnapshot(@Nullable String bluetoothLabel) {
        if (listener == null || audioManager == null) {
            return;
        }
        List<IntercomSessionState.ActiveAudioRoute> available = collectAvailableRoutes();
        String label = bluetoothLabel == null || bluetoothLabel.trim().isEmpty()
                ? activeRoute.getLabelPl()
                : bluetoothLabel.trim();
        listener.onAudioRouteChanged(activeRoute, preferredRoute, available, label);
    }

    @NonNull
    private List<IntercomSessionState.ActiveAudioRoute> collectAvailableRoutes() {
        Set<IntercomSessionState.ActiveAudioRoute> routes = new LinkedHashSet<>();
        AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : outputs) {
            int type = device.getType();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                routes.add(IntercomSessionState.ActiveAudioRoute.BLUETOOTH_LE);
            } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                routes.add(IntercomSessionState.ActiveAudioRoute.BLUETOOTH_HFP);
            } else if (isWiredType(type)) {
                routes.add(IntercomSessionState.ActiveAudioRoute.WIRED);
            } else if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                routes.add(IntercomSessionState.ActiveAudioRoute.SPEAKER);
            } else if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                routes.add(IntercomSessionState.ActiveAudioRoute.EARPIECE);
            }
        }
        if (routes.isEmpty()) {
            routes.add(activeRoute);
        }
        return new ArrayList<>(routes);
    }

    /**
     * Below Android 12 the runtime permission does not exist, so this returns true.
     */
    private boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    private String readDeviceLabel(AudioDeviceInfo device) {
        if (device == null) {
            return activeRoute.getLabelPl();
        }
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && type == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
            if (hasBluetoothPermission()) {
                CharSequence product = device.getProductName();
                if (product != null && product.length() > 0) {
                    return product.toString();
                }
            }
            return "Kask BT";
        }
        return mapDeviceToRoute(device).getLabelPl();
    }

    @NonNull
    private static IntercomSessionState.ActiveAudioRoute mapDeviceToRoute(@Nullable AudioDeviceInfo device) {
        if (device == null) {
            return IntercomSessionState.ActiveAudioRoute.EARPIECE;
        }
        int type = device.getType();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
            return IntercomSessionState.ActiveAudioRoute.BLUETOOTH_LE;
        }
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            return IntercomSessionState.ActiveAudioRoute.BLUETOOTH_HFP;
        }
        if (isWiredType(type)) {
            return IntercomSessionState.ActiveAudioRoute.WIRED;
        }
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            return IntercomSessionState.ActiveAudioRoute.SPEAKER;
        }
        return IntercomSessionState.ActiveAudioRoute.EARPIECE;
    }

    /**
     * USB headsets count as wired only from API 26.
     */
    private static boolean isWiredType(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && type == AudioDeviceInfo.TYPE_USB_HEADSET);
    }
}
