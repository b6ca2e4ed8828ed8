/*
 * Links the JS-facing caller with the running foreground service through one process-wide
 * instance. The caller stages connection parameters and a callback. The service consumes the
 * parameters and later reports the outcome through notifyConnectSuccess or notifyConnectFailure,
 * and each callback is taken out atomically so it fires at most once. The service is held weakly,
 * and while none is attached, state reads fall back to a local copy updated by stageConnect.
 * Events flow out through an optional sink, and stateToJson and participantsToJson fix the payload
 * shape.
 */
package pl.lorlatro.app.intercom;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Most między pluginem (wywołania z JS) a {@link IntercomForegroundService}
 * (żywa sesja). Plugin przekazuje tu parametry połączenia, a
 * {@link ConnectCallback} jest informowany przez service o powodzeniu lub
 * błędzie połączenia.
 */
public final class IntercomSessionBridge {

    /**
     * Created eagerly when the class loads, and the private constructor prevents any other
     * instance, so every caller shares the same pending slots and sink.
     */
    private static final IntercomSessionBridge INSTANCE = new IntercomSessionBridge();

    public interface ConnectCallback {
        void onConnectSuccess();
        void onConnectFailure(String code, String message);
    }

    /** Odbiorca zdarzeń przekazywanych do JS. */
    public interface EventSink {
        void onEvent(String eventName, JSObject data);
    }

    /**
     * Parameters and callback sit in separate atomic slots and are emptied at different moments:
     * params by consumePendingConnect, the callback by notifyConnectSuccess or
     * notifyConnectFailure.
     */
    private final AtomicReference<IntercomSessionState.ConnectParams> pendingParams = new AtomicReference<>();
    private final AtomicReference<ConnectCallback> pendingConnectCallback = new AtomicReference<>();

    /**
     * Weak so the bridge does not keep a stopped service reachable, and volatile so other threads
     * see a newly attached service. The reference is replaced, never cleared in place.
     */
    private volatile WeakReference<IntercomForegroundService> serviceRef = new WeakReference<>(null);
    private volatile EventSink eventSink;
    /**
     * Null until setVoxThresholdDb is called. After that it holds whatever clampThresholdDb
     * returned.
     */
    private volatile Double voxThresholdDb;
    private volatile boolean micLevelStreaming;

    /**
     * Written only by stageConnect here, and returned by getStateSnapshot while no service is
     * attached.
     */
    private final IntercomSessionState lastKnownState = new IntercomSessionState();

    private IntercomSessionBridge() {
    }

    public static IntercomSessionBridge getInstance() {
        return INSTANCE;
    }

    public void setEventSink(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    /** Zapamiętuje bieżącą instancję service'u (słaba referencja). */
    void attachService(IntercomForegroundService service) {
        // Overwrites any previously attached service without checking it.
        this.serviceRef = new WeakReference<>(service);
    }

    /** Odpina service tylko wtedy, gdy to wciąż ta sama instancja. */
    void detachService(IntercomForegroundService service) {
        // Compares identity so that a late detach from an old instance does not unhook a newer
        // one. For example, if A attaches, B attaches, and then A detaches, B stays attached.
        if (serviceRef.get() == service) {
            serviceRef = new WeakReference<>(null);
        }
    }

    public IntercomForegroundService getService() {
        return serviceRef.get();
    }

    /**
     * Zapisuje parametry połączenia i callback do odebrania przez service.
     * Nowe wywołanie zastępuje poprzednie — wcześniejszy, niewykonany
     * callback dostaje {@code failure("superseded")}.
     */
    public void stageConnect(IntercomSessionState.ConnectParams params, ConnectCallback callback) {
        pendingParams.set(params);
        // getAndSet hands the displaced callback to exactly one caller, so it cannot be failed
        // twice or also receive a success.
        ConnectCallback previous = pendingConnectCallback.getAndSet(callback);
        if (previous != null) {
            previous.onConnectFailure("superseded", "Zastąpiono nowym połączeniem");
        }
        // Mirrors the parameters into the fallback state so that a snapshot taken before any
        // service attaches already shows CONNECTING and the requested room.
        lastKnownState.applyConnectParams(params);
    }

    /** Zwraca oczekujące parametry i czyści je. */
    IntercomSessionState.ConnectParams consumePendingConnect() {
        // Returns null when nothing is staged or it was already consumed, so a second call in a
        // row yields null.
        return pendingParams.getAndSet(null);
    }

    void notifyConnectSuccess() {
        // Take-and-clear ensures only the first notification reaches the callback. Later success
        // or failure calls are no-ops until stageConnect stages a new callback.
        ConnectCallback cb = pendingConnectCallback.getAndSet(null);
        if (cb != null) {
            cb.onConnectSuccess();
        }
    }

    void notifyConnectFailure(String code, String message) {
        ConnectCallback cb = pendingConnectCallback.getAndSet(null);
        if (cb != null) {
            cb.onConnectFailure(code, message);
        }
    }

    /**
     * Stan sesji — z {@link IntercomForegroundService}, jeśli żyje, w innym
     * razie ostatnio znany stan. Nigdy null.
     */
    public IntercomSessionState getStateSnapshot() {
        // Read once into a local, because the weak reference may be cleared between two get()
        // calls.
        IntercomForegroundService service = serviceRef.get();
        if (service != null) {
            return service.getSessionState();
        }
        return lastKnownState;
    }

    public Double getVoxThresholdDb() {
        return voxThresholdDb;
    }

    public void setVoxThresholdDb(Double db) {
        this.voxThresholdDb = IntercomVoxGate.clampThresholdDb(db);
    }

    public boolean isMicLevelStreaming() {
        return micLevelStreaming;
    }

    public void setMicLevelStreaming(boolean enabled) {
        this.micLevelStreaming = enabled;
    }

    public void emitMicLevel(double levelDb, boolean gateOpen) {
        JSObject p = new JSObject();
        // Rounds to one decimal, then floors at -120. For example, -42.37 becomes round(-423.7) =
        // -424, which gives -42.4. A value of -150.0 stays -150.0 after rounding, and max(-120,
        // -150.0) then gives -120.0.
        p.put("db", Math.max(-120, Math.round(levelDb * 10) / 10.0));
        p.put("gateOpen", gateOpen);
        emitEvent("micLevel", p);
    }

    public void emitEvent(String eventName, JSObject data) {
        // Copies the volatile field once so the null check and the call use the same sink. Events
        // are silently dropped when no sink is set or the data is null.
        EventSink sink = eventSink;
        if (sink != null && data != null) {
            sink.onEvent(eventName, data);
        }
    }

    // ---------------------------------------------------------------
    // Serializacja stanu do JS — w jednym miejscu, żeby kształt
    // payloadu był wszędzie taki sam.
    // ---------------------------------------------------------------

    public static JSObject stateToJson(IntercomSessionState state) {
        JSObject data = new JSObject();
        // Enum-valued fields are sent by wire name rather than by constant name.
        data.put("connectionState", state.getConnectionState().getWireName());
        data.put("roomName", state.getRoomName());
        data.put("roomTitle", state.getRoomTitle());
        data.put("scopeKind", state.getScopeKind());
        data.put("scopeId", state.getScopeId());
        data.put("micMode", state.getMicMode().getWireName());
        data.put("voxSensitivity", state.getVoxSensitivity().getWireName());
        data.put("localMuted", state.isLocalMuted());
        data.put("serverMuted", state.isServerMuted());
        data.put("gsmPaused", state.isGsmPaused());
        data.put("pttActive", state.isPttActive());
        data.put("isTransmitting", state.isTransmitting());
        data.put("leaderMode", state.isLeaderMode());
        data.put("ttsEnabled", state.isTtsEnabled());
        data.put("earconsEnabled", state.isEarconsEnabled());
        data.put("audioRoute", state.getActiveAudioRoute().getWireName());
        data.put("preferredAudioRoute", state.getPreferredAudioRoute().getWireName());
        data.put("connectionQuality", state.getConnectionQuality().getWireName());
        // 0 whenever applyConnectParams or clearCredentialsAndReset last reset it.
        data.put("networkLostSinceMs", state.getNetworkLostSinceMs());

        JSArray participants = participantsToJson(state.getParticipants());
        data.put("participants", participants);
        return data;
    }

    public static JSArray participantsToJson(List<IntercomSessionState.ParticipantSnapshot> participants) {
        JSArray array = new JSArray();
        // A null list becomes an empty array, so the participants key is always present.
        if (participants == null) return array;
        for (IntercomSessionState.ParticipantSnapshot participant : participants) {
            JSObject obj = new JSObject();
            obj.put("identity", participant.identity);
            obj.put("name", participant.name);
            obj.put("isLocal", participant.isLocal);
            obj.put("isSpeaking", participant.isSpeaking);
            obj.put("audioLevel", participant.audioLevel);
            obj.put("muted", participant.muted);
            obj.put("locallyMuted", participant.locallyMuted);
            obj.put("serverMuted", participant.serverMuted);
            // Never null, because the ParticipantSnapshot constructor replaces null with UNKNOWN.
            obj.put("connectionQuality", participant.connectionQuality.getWireName());
            array.put(obj);
        }
        return array;
    }
}
