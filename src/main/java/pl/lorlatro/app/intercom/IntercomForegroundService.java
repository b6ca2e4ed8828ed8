/*
 * Runs the native intercom call as an Android foreground service. Connect, disconnect and
 * mute-toggle intents arrive through onStartCommand, and the app bridge calls the public setters
 * directly. Every change is applied on the main thread to one shared IntercomSessionState and
 * IntercomVoxGate, then sent back through the bridge as events and shown in the ongoing
 * notification. LiveKit, network, audio-route and GSM callbacks all feed that same path. Lost
 * connections are recovered by fetching fresh credentials on a single background executor with
 * capped exponential backoff. The volatile manualDisconnect flag ends the session:
 * disconnectSessionOnMain and onDestroy set it first, and after that every queued callback and
 * pending reconnect does nothing.
 */
package pl.lorlatro.app.intercom;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.ServiceCompat;
import androidx.core.content.IntentCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import io.livekit.android.events.DisconnectReason;
import io.livekit.android.room.Room;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Headless foreground service that owns the native LiveKit Intercom session.
 */
public final class IntercomForegroundService extends Service {

    /**
     * Intent actions handled by onStartCommand. CONNECT carries no extras: its parameters are
     * taken from the bridge through consumePendingConnect.
     */
    public static final String ACTION_CONNECT = "pl.lorlatro.app.intercom.CONNECT";
    public static final String ACTION_DISCONNECT = "pl.lorlatro.app.intercom.DISCONNECT";
    public static final String ACTION_TOGGLE_MUTE = "pl.lorlatro.app.intercom.TOGGLE_MUTE";

    /**
     * Upper bound on credential-refresh attempts. The counter goes back to 0 on every successful
     * connect or reconnect, on network restore and in startConnection, so the limit only stops a
     * run of back-to-back failures.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 20;
    /**
     * 12 hours, or 43,200,000 ms. If releaseWakeLock is never reached, the partial wake lock still
     * expires after this long.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 12 * 60 * 60 * 1000L;
    /**
     * Join and leave announcements are skipped for this long after onConnected, so participants
     * reported right after joining are not read out one by one.
     */
    private static final long JOIN_TTS_SUPPRESS_MS = 1500L;

    private final IntercomSessionBridge bridge = IntercomSessionBridge.getInstance();
    private final IntercomSessionState sessionState = new IntercomSessionState();
    private final IntercomVoxGate voxGate = new IntercomVoxGate();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so scheduled reconnect attempts run one after another. Blocking credential
     * fetches happen here and never on the main thread.
     */
    private final ScheduledExecutorService reconnectExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards runReconnectAttempt so two attempts cannot overlap, even when an attempt is scheduled
     * again while a fetch is still running.
     */
    private final AtomicBoolean reconnectInFlight = new AtomicBoolean(false);

    private IntercomNotificationHelper notificationHelper;
    private IntercomLiveKitClient liveKitClient;
    private IntercomReconnectClient reconnectClient;
    private IntercomAudioRouter audioRouter;
    private IntercomAudioProcessor audioProcessor;
    private IntercomEarcons earcons;
    private IntercomNetworkMonitor networkMonitor;
    private MediaSessionCompat mediaSession;
    private PowerManager.WakeLock wakeLock;
    private ScheduledFuture<?> scheduledReconnect;
    /**
     * Set to true once the session is torn down. It is volatile because runReconnectAttempt reads
     * it on the executor thread, and runActiveOnMain checks it when the queued action runs rather
     * than when it is posted.
     */
    private volatile boolean manualDisconnect;
    /**
     * Written on both the main thread and the executor thread, so the executor's increment is
     * atomic against a reset. Compared against MAX_RECONNECT_ATTEMPTS and also used as the backoff
     * exponent.
     */
    private final AtomicInteger reconnectAttempts = new AtomicInteger();
    /**
     * 0 means no successful connect yet in the current session. startConnection resets it to 0,
     * and onConnected sets it. onFailedToConnect and announceParticipantEvent use that difference.
     */
    private volatile long connectedAtElapsedMs;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service attaches itself to the bridge singleton first, so bridge calls made while
        // the remaining helpers are built can already reach it. onDestroy detaches it last.
        bridge.attachService(this);
        notificationHelper = new IntercomNotificationHelper(this);
        notificationHelper.ensureChannel();
        reconnectClient = new IntercomReconnectClient(false);
        // The earcon player reports when remote audio should be ducked. The callback hops to the
        // main thread and is dropped once the session has ended or before a LiveKit client exists.
        earcons = new IntercomEarcons(this, ducked -> runOnMain(() -> {
            if (!manualDisconnect && liveKitClient != null) {
                liveKitClient.setRemoteDucked(ducked);
            }
        }));
        audioRouter = new IntercomAudioRouter(this, createAudioRouterListener());
        // Transmit-state changes from the audio processor are always posted to the main loop, even
        // when they are raised on it, so the state and the notification are only touched on the
        // main thread.
        audioProcessor = new IntercomAudioProcessor(voxGate, transmitting -> mainHandler.post(() -> {
            if (manualDisconnect) return;
            sessionState.setTransmitting(transmitting);
            emitStateChanged();
            refreshNotification();
        }));
        initMediaSession();
        // The network monitor stays registered for the whole life of the service, not per session.
        // Its callbacks do nothing while manualDisconnect is set.
        networkMonitor = new IntercomNetworkMonitor(this, createNetworkListener());
        networkMonitor.register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action. That falls into the "not CONNECT" branch below, which
        // stops the service only if no session is running.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            disconnectSession("client_initiated", "Rozłączono przez użytkownika");
            return START_NOT_STICKY;
        }
        // From the notification's mute action. With no session (IDLE) there is nothing to mute, so
        // the service stops itself instead.
        if (ACTION_TOGGLE_MUTE.equals(action)) {
            if (sessionState.getConnectionState() == IntercomSessionState.ConnectionState.IDLE) {
                stopSelf();
            } else {
                setLocalMuted(!sessionState.isLocalMuted());
            }
            return START_NOT_STICKY;
        }
        if (!ACTION_CONNECT.equals(action)) {
            if (sessionState.getConnectionState() == IntercomSessionState.ConnectionState.IDLE) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // The bridge hands over the pending connect request at most once. A CONNECT with nothing
        // pending is treated like an unknown action.
        final IntercomSessionState.ConnectParams params = bridge.consumePendingConnect();
        if (params == null) {
            if (sessionState.getConnectionState() == IntercomSessionState.ConnectionState.IDLE) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // Foreground mode is entered before the connection starts, so the service is already
        // foreground while LiveKit connects. Every branch returns START_NOT_STICKY, so the system
        // does not restart the service with a null intent after killing it.
        notificationHelper.startForeground(sessionState, mediaSession);
        startConnection(params);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Setting this first makes any main-thread work still queued, and any reconnect attempt
        // still running, return early while the resources below are released.
        manualDisconnect = true;
        cancelScheduledReconnect();
        if (networkMonitor != null) {
            networkMonitor.unregister();
        }
        cleanupMediaSession();
        releaseWakeLock();
        if (liveKitClient != null) {
            liveKitClient.release();
            liveKitClient = null;
        }
        if (audioRouter != null) {
            audioRouter.stop();
        }
        if (earcons != null) {
            earcons.release();
        }
        sessionState.clearCredentialsAndReset(IntercomSessionState.ConnectionState.DISCONNECTED);
        // shutdownNow interrupts a running credential fetch and drops pending ones.
        // scheduleReconnectAttemptOnMain checks isShutdown so it never schedules on the dead
        // executor.
        reconnectExecutor.shutdownNow();
        bridge.notifyConnectFailure("service_destroyed", "Usługa połączenia została zatrzymana");
        bridge.detachService(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public IntercomSessionState getSessionState() {
        return sessionState;
    }

    public void updateToken(String token) {
        updateToken(token, null);
    }

    /**
     * Ignores a blank token. The token and the optional reconnect token are trimmed, and a blank
     * reconnect token counts as absent, so the stored one is kept.
     */
    public void updateToken(final String token, final String reconnectToken) {
        if (token == null || token.trim().isEmpty()) return;
        final String tokenCopy = token.trim();
        final String reconnectTokenCopy = reconnectToken == null || reconnectToken.trim().isEmpty()
            ? null
            : reconnectToken.trim();
        runActiveOnMain(() -> {
            sessionState.updateLiveKitCredentials(null, tokenCopy);
            if (reconnectTokenCopy != null) {
                sessionState.updateReconnectToken(reconnectTokenCopy);
            }
            final String rtcUrl = sessionState.getRtcUrl();
            // Reconnects with the new token only when the room is already down or the session is
            // recovering. A live connection keeps running and the new token is only stored for
            // later.
            if (liveKitClient != null && rtcUrl != null
                && (liveKitClient.getRoomState() == Room.State.DISCONNECTED
                    || sessionState.getConnectionState() == IntercomSessionState.ConnectionState.RECONNECTING)) {
                liveKitClient.connect(rtcUrl, tokenCopy, canPublishAudio());
            }
        });
    }

    public void setMicMode(final IntercomVoxGate.MicMode mode) {
        if (mode == null) return;
        runActiveOnMain(() -> {
            // The vox gate and the session state both get the resolved mode, which depends on
            // leader mode and moderation rights, not the raw argument.
            final IntercomVoxGate.MicMode effective = IntercomSessionState.resolveEffectiveMicMode(
                mode,
                sessionState.isLeaderMode(),
                sessionState.canModerate()
            );
            voxGate.setMicMode(effective);
            sessionState.setMicMode(effective);
            // PTT and transmitting flags are copied back from the gate, because changing the mode
            // can change both.
            sessionState.setPttActive(voxGate.isPttActive());
            sessionState.setTransmitting(voxGate.isTransmitting());
            syncMicPublishState();
            emitStateChanged();
            refreshNotification();
        });
    }

    public void setPttActive(final boolean active) {
        runActiveOnMain(() -> {
            // The change is worked out before the gate is updated, so a repeated press or release
            // does not replay the PTT tone. Tones only play in PTT mode.
            final boolean changed = voxGate.isPttActive() != active;
            voxGate.setPttActive(active);
            sessionState.setPttActive(active);
            sessionState.setTransmitting(voxGate.isTransmitting());
            if (voxGate.getMicMode() == IntercomVoxGate.MicMode.PTT && changed && earcons != null) {
                earcons.playTone(active ? IntercomEarcons.Tone.PTT_DOWN : IntercomEarcons.Tone.PTT_UP);
            }
            syncMicPublishState();
            emitStateChanged();
            refreshNotification();
        });
    }

    public void setLocalMuted(final boolean muted) {
        runActiveOnMain(() -> {
            // While the server has muted this participant, a local unmute is refused with no tone
            // or event. Muting is still allowed.
            if (sessionState.isServerMuted() && !muted) {
                return;
            }
            voxGate.setLocalMuted(muted);
            sessionState.setLocalMuted(muted);
            sessionState.setTransmitting(voxGate.isTransmitting());
            if (earcons != null) {
                earcons.playTone(muted ? IntercomEarcons.Tone.MUTED : IntercomEarcons.Tone.UNMUTED);
            }
            syncMicPublishState();
            emitStateChanged();
            refreshNotification();
        });
    }

    public void setVoxSensitivity(final IntercomVoxGate.VoxSensitivity sensitivity) {
        if (sensitivity == null) return;
        runActiveOnMain(() -> {
            voxGate.setSensitivity(sensitivity);
            sessionState.setVoxSensitivity(sensitivity);
            emitStateChanged();
        });
    }

    public void setVoxThreshold(final Double thresholdDb) {
        // The threshold goes only to the vox gate. It is not stored in the session state and no
        // stateChanged event is sent.
        runActiveOnMain(() -> voxGate.setThresholdDb(thresholdDb));
    }

    public void setAudioRoute(final IntercomSessionState.AudioRoutePreference preference) {
        if (preference == null) return;
        runActiveOnMain(() -> {
            sessionState.setPreferredAudioRoute(preference);
            if (audioRouter != null) {
                audioRouter.setPreferredRoute(preference);
            }
            emitStateChanged();
        });
    }

    /**
     * Muting a remote participant only changes local playback through the LiveKit client.
     * startConnection clears these mutes when an existing client is reused.
     */
    public void setParticipantLocallyMuted(String identity, boolean muted) {
        runActiveOnMain(() -> {
            if (liveKitClient != null) {
                liveKitClient.setParticipantLocallyMuted(identity, muted);
            }
        });
    }

    public void setTtsEnabled(final boolean enabled) {
        runActiveOnMain(() -> {
            sessionState.setTtsEnabled(enabled);
            if (earcons != null) {
                earcons.setTtsEnabled(enabled);
            }
            emitStateChanged();
        });
    }

    public void setEarconsEnabled(final boolean enabled) {
        runActiveOnMain(() -> {
            sessionState.setEarconsEnabled(enabled);
            if (earcons != null) {
                earcons.setEarconsEnabled(enabled);
            }
            emitStateChanged();
        });
    }

    public void setPttHardwareKey(final String key) {
        // Only stores the key in the session state. Nothing here listens for it.
        runActiveOnMain(() -> sessionState.setPttHardwareKey(key));
    }

    public void disconnectFromUi() {
        disconnectSession("client_initiated", "Rozłączono");
    }

    private void startConnection(IntercomSessionState.ConnectParams params) {
        // Clears the teardown flag so that runActiveOnMain callbacks and reconnect attempts for
        // this new session run again. Any pending reconnect from an earlier session is cancelled
        // first.
        manualDisconnect = false;
        reconnectAttempts.set(0);
        cancelScheduledReconnect();
        connectedAtElapsedMs = 0L;

        sessionState.applyConnectParams(params);
        final IntercomVoxGate.MicMode effectiveMode = IntercomSessionState.resolveEffectiveMicMode(
            params.micMode,
            params.leaderMode,
            params.canModerate
        );
        sessionState.setMicMode(effectiveMode);
        // The initial mute goes to both the state and the gate. The gate also starts with no
        // server mute, no GSM pause and PTT released.
        sessionState.setLocalMuted(params.startMuted);

        voxGate.setMicMode(effectiveMode);
        voxGate.setSensitivity(params.voxSensitivity);
        voxGate.setThresholdDb(bridge.getVoxThresholdDb());
        voxGate.setLocalMuted(params.startMuted);
        voxGate.setServerMuted(false);
        voxGate.setGsmPaused(false);
        voxGate.setPttActive(false);
        // Computed after all gate inputs are set, so the first stateChanged event reports the
        // correct transmit flag.
        sessionState.setTransmitting(voxGate.isTransmitting());

        earcons.setEarconsEnabled(params.earconsEnabled);
        earcons.setTtsEnabled(params.ttsEnabled);
        earcons.resetNetworkLossHysteresis();

        audioRouter.setPreferredRoute(params.audioRoute);
        audioRouter.start();
        acquireWakeLock();
        updateMediaSessionPlayback(true);

        // The LiveKit client is created once and reused across sessions. On reuse, only
        // per-participant local mutes from the previous session are cleared.
        if (liveKitClient == null) {
            liveKitClient = new IntercomLiveKitClient(
                this,
                audioRouter,
                audioProcessor,
                createLiveKitListener()
            );
        } else {
            liveKitClient.clearLocalParticipantMutes();
        }

        refreshNotification();
        emitStateChanged();
        // The microphone is published on connect only when the session does not start muted. Later
        // changes go through syncMicPublishState.
        liveKitClient.connect(params.rtcUrl, params.token, !params.startMuted);
    }

    private IntercomAudioRouter.Listener createAudioRouterListener() {
        return new IntercomAudioRouter.Listener() {
            @Override
            public void onAudioRouteChanged(
                final IntercomSessionState.ActiveAudioRoute route,
                final IntercomSessionState.AudioRoutePreference preference,
                final List<IntercomSessionState.ActiveAudioRoute> availableRoutes,
                final String deviceLabel
            ) {
                // Route changes update the state and also send a dedicated audioRouteChanged event
                // that lists the available routes by wire name and includes the device label,
                // before the general stateChanged event.
                runActiveOnMain(() -> {
                    sessionState.setActiveAudioRoute(route);
                    sessionState.setPreferredAudioRoute(preference);
                    JSObject data = new JSObject();
                    data.put("route", route.getWireName());
                    data.put("preferred", preference.getWireName());
                    JSArray available = new JSArray();
                    for (IntercomSessionState.ActiveAudioRoute availableRoute : availableRoutes) {
                        available.put(availableRoute.getWireName());
                    }
                    data.put("availableRoutes", available);
                    data.put("deviceLabel", deviceLabel);
                    bridge.emitEvent("audioRouteChanged", data);
                    emitStateChanged();
                    refreshNotification();
                });
            }

            @Override
            public void onGsmPauseChanged(final boolean paused) {
                // GSM pause changes use runOnMain, not runActiveOnMain, because the handler checks
                // manualDisconnect itself along with the idle and disconnected states.
                runOnMain(() -> handleGsmPauseChangedOnMain(paused));
            }
        };
    }

    private void handleGsmPauseChangedOnMain(boolean paused) {
        if (manualDisconnect || sessionState.getConnectionState() == IntercomSessionState.ConnectionState.IDLE
            || sessionState.getConnectionState() == IntercomSessionState.ConnectionState.DISCONNECTED) {
            return;
        }
        // The pause goes to the state, the vox gate and the LiveKit client together.
        // canPublishAudio also reads the GSM flag, so publishing stops as well.
        sessionState.setGsmPaused(paused);
        voxGate.setGsmPaused(paused);
        if (liveKitClient != null) {
            liveKitClient.setRemoteGsmMuted(paused);
        }
        if (paused) {
            sessionState.setConnectionState(IntercomSessionState.ConnectionState.GSM_PAUSED);
        } else {
            // On resume, the next state comes from the actual room state. A room that is still
            // connected goes straight back to CONNECTED and republishes the mic. Otherwise it
            // moves to RECONNECTING and tries an immediate credential refresh if reconnect
            // credentials exist.
            final Room.State roomState = liveKitClient != null
                ? liveKitClient.getRoomState()
                : Room.State.DISCONNECTED;
            if (roomState == Room.State.CONNECTED) {
                sessionState.setConnectionState(IntercomSessionState.ConnectionState.CONNECTED);
                if (earcons != null) {
                    earcons.playTone(IntercomEarcons.Tone.RECONNECTED);
                }
                syncMicPublishState();
            } else {
                sessionState.setConnectionState(IntercomSessionState.ConnectionState.RECONNECTING);
                if (sessionState.getReconnectToken() != null && sessionState.getReconnectEndpoint() != null) {
                    scheduleReconnectAttemptOnMain(0L);
                }
            }
        }
        emitStateChanged();
        refreshNotification();
    }

    private IntercomNetworkMonitor.Listener createNetworkListener() {
        return new IntercomNetworkMonitor.Listener() {
            @Override
            public void onNetworkAvailable() {
                runActiveOnMain(() -> {
                    if (earcons != null) {
                        earcons.onNetworkRestored();
                    }
                    // A reconnect is needed when the session is already RECONNECTING, or when the
                    // room is down and a reconnect token exists. The attempt counter restarts, so
                    // a new network gets a full set of tries.
                    boolean needsReconnect = sessionState.getConnectionState() == IntercomSessionState.ConnectionState.RECONNECTING
                        || (liveKitClient != null
                        && liveKitClient.getRoomState() == Room.State.DISCONNECTED
                        && sessionState.getReconnectToken() != null);
                    if (needsReconnect) {
                        reconnectAttempts.set(0);
                        scheduleReconnectAttemptOnMain(0L);
                    }
                });
            }

            @Override
            public void onAllNetworksLost() {
                runActiveOnMain(() -> {
                    // Only the first loss time is kept, so repeated loss callbacks do not move the
                    // start of the outage. onConnected and onReconnected reset it to 0.
                    if (sessionState.getNetworkLostSinceMs() == 0L) {
                        sessionState.setNetworkLostSinceMs(System.currentTimeMillis());
                    }
                    if (earcons != null) {
                        earcons.onNetworkLost();
                    }
                    // Only a CONNECTED session is moved to RECONNECTING. GSM_PAUSED and other
                    // states stay as they are. No reconnect is scheduled here; that waits for
                    // onNetworkAvailable or the LiveKit callbacks.
                    if (sessionState.getConnectionState() == IntercomSessionState.ConnectionState.CONNECTED) {
                        sessionState.setConnectionState(IntercomSessionState.ConnectionState.RECONNECTING);
                        emitStateChanged();
                        refreshNotification();
                    }
                });
            }
        };
    }

    private IntercomLiveKitClient.Listener createLiveKitListener() {
        return new IntercomLiveKitClient.Listener() {
            @Override
            public void onConnected() {
                runActiveOnMain(() -> {
                    // Marks the session as having connected at least once. A later
                    // onFailedToConnect then retries instead of failing the whole session.
                    connectedAtElapsedMs = SystemClock.elapsedRealtime();
                    reconnectAttempts.set(0);
                    sessionState.setNetworkLostSinceMs(0L);
                    // A GSM call that started during connecting keeps the state at GSM_PAUSED
                    // rather than CONNECTED.
                    sessionState.setConnectionState(
                        sessionState.isGsmPaused()
                            ? IntercomSessionState.ConnectionState.GSM_PAUSED
                            : IntercomSessionState.ConnectionState.CONNECTED
                    );
                    if (earcons != null) {
                        earcons.onNetworkRestored();
                        earcons.playTone(IntercomEarcons.Tone.CONNECTED);
                    }
                    // The bridge is told the connect succeeded, so the pending connect request can
                    // complete before the first stateChanged event of the live session.
                    bridge.notifyConnectSuccess();
                    emitStateChanged();
                    refreshNotification();
                });
            }

            @Override
            public void onReconnecting() {
                runActiveOnMain(() -> {
                    if (sessionState.getNetworkLostSinceMs() == 0L) {
                        sessionState.setNetworkLostSinceMs(System.currentTimeMillis());
                    }
                    sessionState.setConnectionState(IntercomSessionState.ConnectionState.RECONNECTING);
                    if (earcons != null) {
                        earcons.onNetworkLost();
                    }
                    emitStateChanged();
                    refreshNotification();
                });
            }

            @Override
            public void onReconnected() {
                runActiveOnMain(() -> {
                    reconnectAttempts.set(0);
                    sessionState.setNetworkLostSinceMs(0L);
                    sessionState.setConnectionState(
                        sessionState.isGsmPaused()
                            ? IntercomSessionState.ConnectionState.GSM_PAUSED
                            : IntercomSessionState.ConnectionState.CONNECTED
                    );
                    if (earcons != null) {
                        earcons.onNetworkRestored();
                    }
                    // Publishing is re-applied after LiveKit restores the session, because mute or
                    // permission changes may have arrived while it was reconnecting.
                    syncMicPublishState();
                    emitStateChanged();
                    refreshNotification();
                });
            }

            @Override
            public void onDisconnected(
                final DisconnectReason reason,
                final String message
            ) {
                runActiveOnMain(() -> {
                    // Server-side or user-caused endings, such as removal, room closed, duplicate
                    // identity or rejection, end the session with no reconnect. The spoken-style
                    // message is chosen from the reason.
                    if (isTerminalServerDisconnect(reason)) {
                        final String reasonCode = mapDisconnectReason(reason);
                        final String disconnectMessage = reason == DisconnectReason.PARTICIPANT_REMOVED
                            ? "Zostałeś usunięty z pokoju"
                            : reason == DisconnectReason.ROOM_DELETED
                                || reason == DisconnectReason.ROOM_CLOSED
                            ? "Pokój został zamknięty"
                            : "Rozłączono z pokojem";
                        disconnectSessionOnMain(reasonCode, disconnectMessage);
                        return;
                    }
                    // Other disconnects are recovered only when both a reconnect token and an
                    // endpoint are stored. The outage start is kept if already set, and a
                    // credential refresh runs at once.
                    if (sessionState.getReconnectToken() != null && sessionState.getReconnectEndpoint() != null) {
                        if (sessionState.getNetworkLostSinceMs() == 0L) {
                            sessionState.setNetworkLostSinceMs(System.currentTimeMillis());
                        }
                        sessionState.setConnectionState(IntercomSessionState.ConnectionState.RECONNECTING);
                        if (earcons != null) {
                            earcons.onNetworkLost();
                        }
                        emitStateChanged();
                        refreshNotification();
                        scheduleReconnectAttemptOnMain(0L);
                        return;
                    }
                    // With no reconnect credentials, a non-terminal disconnect also ends the
                    // session. It uses the mapped reason code and a default message when LiveKit
                    // gives none.
                    disconnectSessionOnMain(
                        mapDisconnectReason(reason),
                        message == null ? "Utracono połączenie" : message
                    );
                });
            }

            @Override
            public void onFailedToConnect(final String message) {
                runActiveOnMain(() -> {
                    // A failure after the session has connected once counts as a failed reconnect
                    // and is retried after 2 s when a reconnect token exists. Without one, nothing
                    // more happens here.
                    if (connectedAtElapsedMs != 0L) {
                        if (sessionState.getReconnectToken() != null) {
                            scheduleReconnectAttemptOnMain(2000L);
                        }
                        return;
                    }
                    final String resolvedMessage = message == null
                        ? "Nie udało się połączyć z pokojem"
                        : message;
                    // A failure on the very first connect is fatal: the pending connect request
                    // fails, a connectionError event is sent, and the session is torn down.
                    bridge.notifyConnectFailure("network_error", resolvedMessage);
                    emitConnectionError("network_error", resolvedMessage, true);
                    disconnectSessionOnMain("network_error", resolvedMessage);
                });
            }

            @Override
            public void onParticipantsChanged(final List<IntercomSessionState.ParticipantSnapshot> participants) {
                runActiveOnMain(() -> {
                    sessionState.setParticipants(participants);
                    JSObject data = new JSObject();
                    data.put("participants", IntercomSessionBridge.participantsToJson(participants));
                    bridge.emitEvent("participantsChanged", data);
                    refreshNotification();
                });
            }

            @Override
            public void onParticipantJoined(final String identity, final String name) {
                runActiveOnMain(() -> announceParticipantEvent(name, "dołączył"));
            }

            @Override
            public void onParticipantLeft(final String identity, final String name) {
                runActiveOnMain(() -> announceParticipantEvent(name, "rozłączył się"));
            }

            @Override
            public void onLocalPermissionsChanged(final boolean canPublish) {
                runActiveOnMain(() -> {
                    // Losing publish permission counts as a server mute. The tone plays only on
                    // the change to muted, and the mic is only republished when permission comes
                    // back.
                    final boolean newServerMuted = !canPublish;
                    final boolean changed = sessionState.isServerMuted() != newServerMuted;
                    sessionState.setServerMuted(newServerMuted);
                    voxGate.setServerMuted(newServerMuted);
                    sessionState.setTransmitting(voxGate.isTransmitting());
                    if (changed && !canPublish && earcons != null) {
                        earcons.playTone(IntercomEarcons.Tone.SERVER_MUTED);
                    }
                    if (canPublish && changed) {
                        syncMicPublishState();
                    }
                    emitStateChanged();
                    refreshNotification();
                });
            }

            @Override
            public void onServerControlMessage(
                final String type,
                final String targetIdentity,
                final Boolean serverMuted,
                final Boolean leaderMode
            ) {
                runActiveOnMain(() -> {
                    // Room-state messages carry the leader-mode flag. The mic is only forced back
                    // to PTT and republished when enforceLeaderModeOnMain actually changed
                    // something.
                    if ("room_state".equals(type) && leaderMode != null) {
                        sessionState.setLeaderMode(leaderMode);
                        if (enforceLeaderModeOnMain()) {
                            syncMicPublishState();
                            refreshNotification();
                        }
                        emitStateChanged();
                        return;
                    }
                    // Server-mute messages are applied only when they target this participant's
                    // own identity. Messages for others, and unknown types, are ignored.
                    if ("server_mute".equals(type) && serverMuted != null && liveKitClient != null
                        && liveKitClient.getLocalIdentity().equals(targetIdentity)) {
                        sessionState.setServerMuted(serverMuted);
                        voxGate.setServerMuted(serverMuted);
                        sessionState.setTransmitting(voxGate.isTransmitting());
                        if (serverMuted && earcons != null) {
                            earcons.playTone(IntercomEarcons.Tone.SERVER_MUTED);
                        }
                        syncMicPublishState();
                        emitStateChanged();
                        refreshNotification();
                    }
                });
            }

            @Override
            public void onLocalConnectionQualityChanged(
                final IntercomSessionState.ConnectionQualityLevel qualityLevel
            ) {
                runActiveOnMain(() -> {
                    sessionState.setConnectionQuality(qualityLevel);
                    emitStateChanged();
                });
            }
        };
    }

    private void announceParticipantEvent(String participantName, String suffix) {
        // Nothing is announced before the first connect of the session, or within
        // JOIN_TTS_SUPPRESS_MS of it. Example: connected at 10,000 ms elapsed, so a join reported
        // at 11,400 ms is silent and one at 11,600 ms is spoken.
        if (connectedAtElapsedMs <= 0L) {
            return;
        }
        if (SystemClock.elapsedRealtime() - connectedAtElapsedMs <= JOIN_TTS_SUPPRESS_MS) {
            return;
        }
        if (earcons != null) {
            // A missing or blank name falls back to a fixed word. The spoken text is the name, a
            // space, then the suffix passed by the caller.
            final String name = participantName == null || participantName.trim().isEmpty()
                ? "Uczestnik"
                : participantName.trim();
            earcons.speakPl(name + " " + suffix);
        }
    }

    private void runOnMain(Runnable action) {
        // Runs the action at once when already on the main thread. Otherwise it is posted. Callers
        // therefore cannot assume the action has finished when this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        mainHandler.post(action);
    }

    /**
     * The teardown flag is checked when the action actually runs on the main thread. Work queued
     * just before a disconnect is still dropped.
     */
    private void runActiveOnMain(Runnable action) {
        runOnMain(() -> {
            if (!manualDisconnect) {
                action.run();
            }
        });
    }

    private void scheduleReconnectAttempt(long delayMs) {
        runOnMain(() -> scheduleReconnectAttemptOnMain(delayMs));
    }

    private void scheduleReconnectAttemptOnMain(long delayMs) {
        // Once MAX_RECONNECT_ATTEMPTS is reached, and only if the session was not already torn
        // down, a fatal error is sent and the session ends with the connection_timeout reason.
        if (manualDisconnect || reconnectAttempts.get() >= MAX_RECONNECT_ATTEMPTS) {
            if (!manualDisconnect && reconnectAttempts.get() >= MAX_RECONNECT_ATTEMPTS) {
                final String message = "Przekroczono limit prób ponownego połączenia";
                emitConnectionError("network_error", message, true);
                disconnectSessionOnMain("connection_timeout", message);
            }
            return;
        }
        // Cancelling first means only the most recent request is kept. Two quick triggers with
        // delays 0 and 2000 end in one attempt at the newer delay.
        cancelScheduledReconnect();
        if (reconnectExecutor.isShutdown()) {
            return;
        }
        scheduledReconnect = reconnectExecutor.schedule(this::runReconnectAttempt, delayMs, TimeUnit.MILLISECONDS);
    }

    private void cancelScheduledReconnect() {
        if (scheduledReconnect != null) {
            scheduledReconnect.cancel(false);
            scheduledReconnect = null;
        }
    }

    private void runReconnectAttempt() {
        // Runs on the executor thread. It returns at once after teardown or while another attempt
        // is still fetching.
        if (manualDisconnect || !reconnectInFlight.compareAndSet(false, true)) {
            return;
        }
        try {
            final String reconnectEndpoint = sessionState.getReconnectEndpoint();
            final String storedReconnectToken = sessionState.getReconnectToken();
            final String roomName = sessionState.getRoomName();
            // Attempts are only counted when all reconnect inputs are present. A missing endpoint
            // or token returns without using up an attempt.
            if (reconnectEndpoint == null || storedReconnectToken == null || roomName.isEmpty()) {
                return;
            }
            final int attempt = reconnectAttempts.incrementAndGet();
            // Credentials are fetched synchronously on this background thread. manualDisconnect is
            // checked again afterwards, because the session may have ended during the request.
            final IntercomReconnectClient.Result result = reconnectClient.fetchReconnectToken(
                reconnectEndpoint,
                storedReconnectToken,
                roomName
            );
            if (manualDisconnect) {
                return;
            }
            switch (result.status) {
                case SUCCESS:
                    // Applying the new credentials and reconnecting happens on the main thread.
                    // Server mute and leader mode from the response are applied before connecting,
                    // so canPublishAudio reflects them.
                    runOnMain(() -> {
                        if (manualDisconnect || liveKitClient == null) {
                            return;
                        }
                        sessionState.updateLiveKitCredentials(result.rtcUrl, result.token);
                        sessionState.setServerMuted(result.serverMuted);
                        sessionState.setLeaderMode(result.leaderMode);
                        voxGate.setServerMuted(result.serverMuted);
                        enforceLeaderModeOnMain();
                        sessionState.setTransmitting(voxGate.isTransmitting());
                        emitStateChanged();
                        refreshNotification();
                        liveKitClient.connect(result.rtcUrl, result.token, canPublishAudio());
                    });
                    break;
                case AUTH_EXPIRED:
                case FORBIDDEN_OR_BANNED:
                case ROOM_GONE:
                    // Maps each terminal status to a reason code: expired auth gives auth_expired,
                    // forbidden gives banned, and a gone room gives room_closed. The server
                    // message is used when present.
                    final String reason = result.status == IntercomReconnectClient.Status.AUTH_EXPIRED
                        ? "auth_expired"
                        : result.status == IntercomReconnectClient.Status.FORBIDDEN_OR_BANNED
                            ? "banned"
                            : "room_closed";
                    final String message = result.message != null
                        ? result.message
                        : "Sesja interkomu została zakończona";
                    runActiveOnMain(() -> {
                        emitConnectionError(reason, message, true);
                        disconnectSessionOnMain(reason, message);
                    });
                    break;
                case TRANSIENT_ERROR:
                    // Backoff is 2000 ms times 2 to the power (attempts minus 1), with the
                    // exponent capped at 4 and the result capped at 30 s. Attempts 1, 2, 3 and 4
                    // wait 2, 4, 8 and 16 s. Attempt 5 or later gives 32 s, which is clamped to 30
                    // s.
                    final long backoffMs = Math.min(30000L, (1L << Math.min(4, attempt - 1)) * 2000L);
                    // This uses the thread-hopping variant because it runs on the executor. The
                    // limit check in scheduleReconnectAttemptOnMain may end the session instead of
                    // scheduling.
                    scheduleReconnectAttempt(backoffMs);
                    break;
                default:
                    break;
            }
        } finally {
            reconnectInFlight.set(false);
        }
    }

    private void disconnectSession(String reason, String message) {
        runOnMain(() -> disconnectSessionOnMain(reason, message));
    }

    private void disconnectSessionOnMain(String reason, String message) {
        // Set before anything is released, so LiveKit callbacks caused by the disconnect below go
        // through runActiveOnMain and do nothing.
        manualDisconnect = true;
        cancelScheduledReconnect();
        if (earcons != null) {
            earcons.resetNetworkLossHysteresis();
        }
        if (liveKitClient != null) {
            liveKitClient.disconnect();
        }
        if (audioRouter != null) {
            audioRouter.stop();
        }
        updateMediaSessionPlayback(false);
        releaseWakeLock();
        // Credentials are cleared before the bridge is notified, so the final stateChanged event
        // reports a DISCONNECTED state without them.
        sessionState.clearCredentialsAndReset(IntercomSessionState.ConnectionState.DISCONNECTED);
        bridge.notifyConnectFailure(reason, message);
        JSObject data = new JSObject();
        data.put("reason", reason);
        data.put("message", message);
        bridge.emitEvent("disconnected", data);
        emitStateChanged();
        // The foreground notification is removed and the service stops. refreshNotification is
        // blocked by manualDisconnect, so late updates cannot post it again.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private boolean enforceLeaderModeOnMain() {
        // Applies only to a participant in leader mode who cannot moderate. Such a participant is
        // forced to PTT with the key released. The return value tells callers whether to republish
        // and refresh.
        if (!sessionState.isLeaderMode() || sessionState.canModerate()) {
            return false;
        }
        voxGate.setMicMode(IntercomVoxGate.MicMode.PTT);
        voxGate.setPttActive(false);
        sessionState.setMicMode(IntercomVoxGate.MicMode.PTT);
        sessionState.setPttActive(false);
        sessionState.setTransmitting(voxGate.isTransmitting());
        return true;
    }

    private void syncMicPublishState() {
        if (liveKitClient != null) {
            liveKitClient.setMicrophonePublished(canPublishAudio());
        }
    }

    /**
     * Publishing depends only on the local mute, the server mute and the GSM pause. PTT and vox
     * only decide transmitting through the vox gate.
     */
    private boolean canPublishAudio() {
        return !sessionState.isLocalMuted()
            && !sessionState.isServerMuted()
            && !sessionState.isGsmPaused();
    }

    private void emitStateChanged() {
        bridge.emitEvent("stateChanged", IntercomSessionBridge.stateToJson(sessionState));
    }

    /**
     * Every call in this class passes fatal as true, and each one is followed by a session
     * teardown.
     */
    private void emitConnectionError(String code, String message, boolean fatal) {
        JSObject data = new JSObject();
        data.put("code", code);
        data.put("message", message);
        data.put("fatal", fatal);
        bridge.emitEvent("connectionError", data);
    }

    private void refreshNotification() {
        // Skipped after teardown or in the DISCONNECTED state, so the notification removed by
        // stopForeground does not come back.
        if (manualDisconnect || sessionState.getConnectionState() == IntercomSessionState.ConnectionState.DISCONNECTED) {
            return;
        }
        notificationHelper.refresh(sessionState, mediaSession);
    }

    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "GOgpxIntercom");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = IntentCompat.getParcelableExtra(
                    mediaButtonEvent,
                    Intent.EXTRA_KEY_EVENT,
                    KeyEvent.class
                );
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                final int keyCode = event.getKeyCode();
                if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK
                    && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY
                    && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                // In PTT mode the button is held to talk: the first key-down presses PTT and
                // key-up releases it. In other modes each first key-down toggles the local mute,
                // and auto-repeat is ignored.
                if (voxGate.getMicMode() == IntercomVoxGate.MicMode.PTT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        setPttActive(true);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        setPttActive(false);
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    setLocalMuted(!sessionState.isLocalMuted());
                }
                return true;
            }

            @Override
            public void onPlay() {
                // Play and pause commands both toggle the mute outside PTT mode. They are ignored
                // in PTT mode, where the button events above drive PTT.
                if (voxGate.getMicMode() != IntercomVoxGate.MicMode.PTT) {
                    setLocalMuted(!sessionState.isLocalMuted());
                }
            }

            @Override
            public void onPause() {
                if (voxGate.getMicMode() != IntercomVoxGate.MicMode.PTT) {
                    setLocalMuted(!sessionState.isLocalMuted());
                }
            }
        });
    }

    private void updateMediaSessionPlayback(boolean connected) {
        if (mediaSession == null) return;
        mediaSession.setActive(connected);
        if (connected) {
            // While connected, the session reports a playing state with play/pause actions, so the
            // system sends media button presses to this session. On disconnect it is only made
            // inactive.
            mediaSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1f)
                    .build()
            );
            mediaSession.setMetadata(
                new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, sessionState.getRoomTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "GOgpx Interkom")
                    .build()
            );
        }
    }

    /**
     * Release errors are ignored so that onDestroy always continues with the rest of its cleanup.
     */
    private void cleanupMediaSession() {
        if (mediaSession != null) {
            try {
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Exception ignored) {
                // Ignore cleanup errors.
            }
            mediaSession = null;
        }
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gogpx:intercom");
            // The lock is not reference-counted, so one release in releaseWakeLock drops it no
            // matter how many sessions acquired it. isHeld stops repeated connects from acquiring
            // it again.
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            // Time-limited acquisition as a safeguard against a lock that is never released.
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
                // Ignore release errors.
            }
        }
    }

    /**
     * Reasons treated as final, which never trigger a reconnect. A null reason is not final, and
     * mapDisconnectReason turns it into unknown.
     */
    private static boolean isTerminalServerDisconnect(DisconnectReason reason) {
        return reason == DisconnectReason.CLIENT_INITIATED
            || reason == DisconnectReason.PARTICIPANT_REMOVED
            || reason == DisconnectReason.ROOM_DELETED
            || reason == DisconnectReason.ROOM_CLOSED
            || reason == DisconnectReason.DUPLICATE_IDENTITY
            || reason == DisconnectReason.USER_REJECTED;
    }

    /**
     * Turns LiveKit reasons into the bridge's reason codes. USER_REJECTED shares the banned code
     * with the reconnect client's forbidden status, and any unlisted reason becomes network_error.
     */
    private static String mapDisconnectReason(DisconnectReason reason) {
        if (reason == null) {
            return "unknown";
        }
        switch (reason) {
            case CLIENT_INITIATED:
                return "client_initiated";
            case PARTICIPANT_REMOVED:
                return "participant_removed";
            case ROOM_DELETED:
                return "room_deleted";
            case ROOM_CLOSED:
                return "room_closed";
            case DUPLICATE_IDENTITY:
                return "duplicate_identity";
            case USER_REJECTED:
                return "banned";
            case CONNECTION_TIMEOUT:
                return "connection_timeout";
            default:
                return "network_error";
        }
    }
}
