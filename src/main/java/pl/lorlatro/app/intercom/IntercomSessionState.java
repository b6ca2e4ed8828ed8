/*
 * Holds one intercom session's mutable record: connection phase, credentials, room and scope,
 * microphone mode, mute flags, audio routing, link quality and participant list. Every read and
 * write goes through the instance monitor. applyConnectParams starts a session and resets
 * per-session flags, the update methods refresh credentials in place, and clearCredentialsAndReset
 * ends it while keeping room and preference fields. Two static rules live beside the data:
 * resolveEffectiveMicMode forces push-to-talk for a leader who cannot moderate, and selectRoute
 * picks an output device from a preference and the available hardware. Nested enums carry the
 * lowercase wire names used in the JS payload.
 */
package pl.lorlatro.app.intercom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Mutowalny stan sesji interkomu. Każdy dostęp jest zsynchronizowany,
 * bo stan jest czytany i zapisywany z różnych wątków.
 */
public final class IntercomSessionState {

    /**
     * Wire names are the strings sent to JS, so changing one changes the payload contract.
     */
    public enum ConnectionState {
        IDLE("idle"),
        CONNECTING("connecting"),
        CONNECTED("connected"),
        RECONNECTING("reconnecting"),
        GSM_PAUSED("gsm_paused"),
        DISCONNECTED("disconnected"),
        ERROR("error");

        private final String wireName;

        ConnectionState(String wireName) {
            this.wireName = wireName;
        }

        public String getWireName() {
            return wireName;
        }
    }

    public enum ConnectionQualityLevel {
        EXCELLENT("excellent"),
        GOOD("good"),
        POOR("poor"),
        LOST("lost"),
        UNKNOWN("unknown");

        private final String wireName;

        ConnectionQualityLevel(String wireName) {
            this.wireName = wireName;
        }

        public String getWireName() {
            return wireName;
        }
    }

    public enum AudioRoutePreference {
        AUTO("auto"),
        BLUETOOTH("bluetooth"),
        SPEAKER("speaker"),
        WIRED("wired");

        private final String wireName;

        AudioRoutePreference(String wireName) {
            this.wireName = wireName;
        }

        public String getWireName() {
            return wireName;
        }

        /**
         * Input is trimmed and lowercased with Locale.ROOT, so " Speaker " parses to SPEAKER. Null
         * or an unknown name returns fallback, which may itself be null.
         */
        public static AudioRoutePreference parseOrDefault(String wireName, AudioRoutePreference fallback) {
            if (wireName == null) return fallback;
            switch (wireName.trim().toLowerCase(Locale.ROOT)) {
                case "auto":
                    return AUTO;
                case "bluetooth":
                    return BLUETOOTH;
                case "speaker":
                    return SPEAKER;
                case "wired":
                    return WIRED;
                default:
                    return fallback;
            }
        }
    }

    /**
     * W trybie prowadzącego bez uprawnień moderatora — wyłącznie PTT;
     * brak trybu oznacza VOX.
     */
    public static IntercomVoxGate.MicMode resolveEffectiveMicMode(
        IntercomVoxGate.MicMode micMode,
        boolean leaderMode,
        boolean canModerate
    ) {
        // A null mode counts as VOX before the leader rule is applied. For example, leader true,
        // canModerate false and VOX give PTT, while leader true, canModerate true and VOX keep
        // VOX.
        if (micMode == null) {
            micMode = IntercomVoxGate.MicMode.VOX;
        }
        if (leaderMode && !canModerate) {
            return IntercomVoxGate.MicMode.PTT;
        }
        return micMode;
    }

    /** Niezmienny obraz stanu jednego uczestnika. */
    public static final class ParticipantSnapshot {
        public final String identity;
        public final String name;
        public final boolean isLocal;
        public final boolean isSpeaking;
        public final float audioLevel;
        public final boolean muted;
        public final boolean locallyMuted;
        public final boolean serverMuted;
        public final ConnectionQualityLevel connectionQuality;

        /**
         * Fields are stored exactly as passed, except connectionQuality. The list holding
         * snapshots is replaced as a whole rather than edited.
         */
        public ParticipantSnapshot(
            String identity,
            String name,
            boolean isLocal,
            boolean isSpeaking,
            float audioLevel,
            boolean muted,
            boolean locallyMuted,
            boolean serverMuted,
            ConnectionQualityLevel connectionQuality
        ) {
            this.identity = identity;
            this.name = name;
            this.isLocal = isLocal;
            this.isSpeaking = isSpeaking;
            this.audioLevel = audioLevel;
            this.muted = muted;
            this.locallyMuted = locallyMuted;
            this.serverMuted = serverMuted;
            // Defaulting to UNKNOWN lets serializers call getWireName without a null check.
            this.connectionQuality = connectionQuality != null ? connectionQuality : ConnectionQualityLevel.UNKNOWN;
        }
    }

    /** Parametry połączenia; brakujące wartości dostają domyślne. */
    public static final class ConnectParams {
        public final String rtcUrl;
        public final String token;
        public final String reconnectToken;
        public final String reconnectEndpoint;
        public final String roomName;
        public final String roomTitle;
        public final String scopeKind;
        public final String scopeId;
        public final IntercomVoxGate.MicMode micMode;
        public final IntercomVoxGate.VoxSensitivity voxSensitivity;
        public final boolean leaderMode;
        public final boolean ttsEnabled;
        public final boolean earconsEnabled;
        public final AudioRoutePreference audioRoute;
        public final String pttHardwareKey;
        public final boolean startMuted;
        public final boolean canModerate;

        /**
         * Credentials, endpoint, room name and hardware key are stored as given and may be null.
         * Only the fields below receive defaults.
         */
        public ConnectParams(
            String rtcUrl,
            String token,
            String reconnectToken,
            String reconnectEndpoint,
            String roomName,
            String roomTitle,
            String scopeKind,
            String scopeId,
            IntercomVoxGate.MicMode micMode,
            IntercomVoxGate.VoxSensitivity voxSensitivity,
            boolean leaderMode,
            boolean ttsEnabled,
            boolean earconsEnabled,
            AudioRoutePreference audioRoute,
            String pttHardwareKey,
            boolean startMuted,
            boolean canModerate
        ) {
            this.rtcUrl = rtcUrl;
            this.token = token;
            this.reconnectToken = reconnectToken;
            this.reconnectEndpoint = reconnectEndpoint;
            this.roomName = roomName;
            // A title that is null or only whitespace falls back to roomName. For example, "  "
            // with room "r1" gives title "r1". A non-blank title is stored trimmed.
            this.roomTitle = roomTitle != null && !roomTitle.trim().isEmpty() ? roomTitle.trim() : roomName;
            this.scopeKind = scopeKind != null ? scopeKind : "channel";
            this.scopeId = scopeId != null ? scopeId : "";
            this.micMode = micMode != null ? micMode : IntercomVoxGate.MicMode.VOX;
            this.voxSensitivity =
                voxSensitivity != null ? voxSensitivity : IntercomVoxGate.VoxSensitivity.STANDARD;
            this.leaderMode = leaderMode;
            this.ttsEnabled = ttsEnabled;
            this.earconsEnabled = earconsEnabled;
            this.audioRoute = audioRoute != null ? audioRoute : AudioRoutePreference.AUTO;
            this.pttHardwareKey = pttHardwareKey;
            this.startMuted = startMuted;
            this.canModerate = canModerate;
        }
    }

    /**
     * IDLE until applyConnectParams moves it to CONNECTING.
     */
    private ConnectionState connectionState = ConnectionState.IDLE;

    private String rtcUrl;
    private String token;
    private String reconnectToken;
    private String reconnectEndpoint;
    private String roomName = "";
    private String roomTitle = "";
    private String scopeKind = "channel";
    private String scopeId = "";

    private IntercomVoxGate.MicMode micMode = IntercomVoxGate.MicMode.VOX;
    private IntercomVoxGate.VoxSensitivity voxSensitivity = IntercomVoxGate.VoxSensitivity.STANDARD;

    private boolean startMuted;
    private boolean localMuted;
    private boolean serverMuted;
    private boolean gsmPaused;

    private boolean pttActive;
    private boolean transmitting;

    private boolean leaderMode;
    private boolean canModerate;

    private boolean ttsEnabled;
    /**
     * Earcons start enabled and TTS starts disabled, until applyConnectParams copies both from the
     * parameters.
     */
    private boolean earconsEnabled = true;

    private AudioRoutePreference preferredAudioRoute = AudioRoutePreference.AUTO;
    /**
     * Neither applyConnectParams nor clearCredentialsAndReset touches this field. Only
     * setActiveAudioRoute changes it.
     */
    private ActiveAudioRoute activeAudioRoute = ActiveAudioRoute.EARPIECE;

    private ConnectionQualityLevel connectionQuality = ConnectionQualityLevel.UNKNOWN;
    private long networkLostSinceMs;

    private String pttHardwareKey;

    /**
     * Always a non-null list that is never modified in place, because setParticipants installs a
     * fresh unmodifiable copy.
     */
    private List<ParticipantSnapshot> participants = Collections.emptyList();

    public synchronized void applyConnectParams(ConnectParams params) {
        // Starting a session overwrites every field from the parameters and resets runtime flags,
        // so nothing from the previous session leaks in. The exception is activeAudioRoute, which
        // is kept.
        connectionState = ConnectionState.CONNECTING;
        rtcUrl = params.rtcUrl;
        token = params.token;
        reconnectToken = params.reconnectToken;
        reconnectEndpoint = params.reconnectEndpoint;
        roomName = params.roomName;
        roomTitle = params.roomTitle;
        scopeKind = params.scopeKind;
        scopeId = params.scopeId;
        leaderMode = params.leaderMode;
        canModerate = params.canModerate;
        // The requested mode passes through the leader rule, so a leader without moderation rights
        // starts in PTT even if VOX was requested.
        micMode = resolveEffectiveMicMode(params.micMode, params.leaderMode, params.canModerate);
        voxSensitivity = params.voxSensitivity;
        startMuted = params.startMuted;
        // The local mute flag starts equal to startMuted, so a session requested muted begins
        // muted, while serverMuted always starts false.
        localMuted = params.startMuted;
        serverMuted = false;
        gsmPaused = false;
        pttActive = false;
        transmitting = false;
        ttsEnabled = params.ttsEnabled;
        earconsEnabled = params.earconsEnabled;
        preferredAudioRoute = params.audioRoute;
        pttHardwareKey = params.pttHardwareKey;
        connectionQuality = ConnectionQualityLevel.UNKNOWN;
        networkLostSinceMs = 0;
        participants = Collections.emptyList();
    }

    public synchronized void updateLiveKitCredentials(String newRtcUrl, String newToken) {
        // A null or empty value keeps the previous credential, which allows refreshing just the
        // URL or just the token.
        if (newRtcUrl != null && !newRtcUrl.isEmpty()) {
            rtcUrl = newRtcUrl;
        }
        if (newToken != null && !newToken.isEmpty()) {
            token = newToken;
        }
    }

    public synchronized void updateReconnectToken(String newReconnectToken) {
        // Same rule as above: a null or empty token leaves the stored reconnect token unchanged.
        if (newReconnectToken != null && !newReconnectToken.isEmpty()) {
            reconnectToken = newReconnectToken;
        }
    }

    /**
     * Czyści dane uwierzytelniające i stan sesji; bez podanego stanu
     * przechodzi do {@link ConnectionState#DISCONNECTED}.
     */
    public synchronized void clearCredentialsAndReset(ConnectionState newState) {
        // Only credentials, runtime flags, quality and participants are reset. Room name, title,
        // scope, mic mode, sensitivity, TTS, earcons, preferred route and hardware key keep their
        // last values.
        rtcUrl = null;
        token = null;
        reconnectToken = null;
        reconnectEndpoint = null;
        connectionState = newState != null ? newState : ConnectionState.DISCONNECTED;
        startMuted = false;
        localMuted = false;
        serverMuted = false;
        gsmPaused = false;
        pttActive = false;
        transmitting = false;
        // The leader and moderation flags go false, but micMode is not re-resolved, so a PTT mode
        // forced earlier stays until setMicMode is called.
        leaderMode = false;
        canModerate = false;
        networkLostSinceMs = 0;
        connectionQuality = ConnectionQualityLevel.UNKNOWN;
        participants = Collections.emptyList();
    }

    /**
     * Wybór faktycznej trasy audio na podstawie preferencji:
     * <ul>
     * <li>{@link AudioRoutePreference#AUTO} i {@link AudioRoutePreference#BLUETOOTH}:
     * BT LE → BT HFP → przewodowe → słuchawka telefonu.
     * <li>{@link AudioRoutePreference#SPEAKER}: zawsze głośnik.
     * <li>{@link AudioRoutePreference#WIRED}: słuchawki przewodowe, gdy
     * dostępne, w innym razie słuchawka telefonu.
     * </ul>
     */
    public static ActiveAudioRoute selectRoute(
        AudioRoutePreference preference,
        boolean hasBluetoothLe,
        boolean hasBluetoothHfp,
        boolean hasWired
    ) {
        // A null preference acts like AUTO, and BLUETOOTH uses the same fallback chain as AUTO.
        // WIRED never falls back to Bluetooth: with no wired headset and a BT LE device present,
        // it gives EARPIECE.
        AudioRoutePreference pref = preference != null ? preference : AudioRoutePreference.AUTO;
        switch (pref) {
            case SPEAKER:
                return ActiveAudioRoute.SPEAKER;
            case WIRED:
                if (hasWired) return ActiveAudioRoute.WIRED;
                return ActiveAudioRoute.EARPIECE;
            case BLUETOOTH:
                if (hasBluetoothLe) return ActiveAudioRoute.BLUETOOTH_LE;
                if (hasBluetoothHfp) return ActiveAudioRoute.BLUETOOTH_HFP;
                if (hasWired) return ActiveAudioRoute.WIRED;
                return ActiveAudioRoute.EARPIECE;
            case AUTO:
            default:
                if (hasBluetoothLe) return ActiveAudioRoute.BLUETOOTH_LE;
                if (hasBluetoothHfp) return ActiveAudioRoute.BLUETOOTH_HFP;
                if (hasWired) return ActiveAudioRoute.WIRED;
                return ActiveAudioRoute.EARPIECE;
        }
    }

    public enum ActiveAudioRoute {
        /**
         * Each route carries a wire name for JS and a Polish label for display.
         */
        BLUETOOTH_HFP("bluetooth_hfp", "Kask BT"),
        BLUETOOTH_LE("bluetooth_le", "Kask BT LE"),
        WIRED("wired", "Słuchawki przewodowe"),
        SPEAKER("speaker", "Głośnik"),
        EARPIECE("earpiece", "Słuchawka telefonu");

        private final String wireName;
        private final String labelPl;

        ActiveAudioRoute(String wireName, String labelPl) {
            this.wireName = wireName;
            this.labelPl = labelPl;
        }

        public String getWireName() {
            return wireName;
        }

        public String getLabelPl() {
            return labelPl;
        }
    }

    // --- akcesory -----------------------------------------------------------

    public synchronized ConnectionState getConnectionState() {
        return connectionState;
    }

    public synchronized void setConnectionState(ConnectionState state) {
        this.connectionState = state;
    }

    public synchronized String getRtcUrl() {
        return rtcUrl;
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized String getReconnectToken() {
        return reconnectToken;
    }

    public synchronized String getReconnectEndpoint() {
        return reconnectEndpoint;
    }

    public synchronized String getRoomName() {
        return roomName;
    }

    public synchronized String getRoomTitle() {
        return roomTitle;
    }

    public synchronized String getScopeKind() {
        return scopeKind;
    }

    public synchronized String getScopeId() {
        return scopeId;
    }

    public synchronized IntercomVoxGate.MicMode getMicMode() {
        return micMode;
    }

    public synchronized void setMicMode(IntercomVoxGate.MicMode mode) {
        // A null mode is ignored. Any other mode is re-resolved, so a leader who cannot moderate
        // stays in PTT whatever is requested.
        if (mode == null) return;
        micMode = resolveEffectiveMicMode(mode, leaderMode, canModerate);
        // Clears a recorded PTT press whenever the resulting mode is not PTT, so the pressed flag
        // cannot carry over into VOX.
        if (micMode != IntercomVoxGate.MicMode.PTT) {
            pttActive = false;
        }
    }

    public synchronized IntercomVoxGate.VoxSensitivity getVoxSensitivity() {
        return voxSensitivity;
    }

    public synchronized void setVoxSensitivity(IntercomVoxGate.VoxSensitivity sensitivity) {
        voxSensitivity = sensitivity;
    }

    public synchronized boolean isStartMuted() {
        return startMuted;
    }

    public synchronized boolean isLocalMuted() {
        return localMuted;
    }

    public synchronized void setLocalMuted(boolean muted) {
        this.localMuted = muted;
    }

    public synchronized boolean isServerMuted() {
        return serverMuted;
    }

    public synchronized void setServerMuted(boolean muted) {
        this.serverMuted = muted;
    }

    public synchronized boolean isGsmPaused() {
        return gsmPaused;
    }

    public synchronized void setGsmPaused(boolean paused) {
        this.gsmPaused = paused;
    }

    public synchronized boolean isPttActive() {
        return pttActive;
    }

    public synchronized void setPttActive(boolean active) {
        this.pttActive = active;
    }

    public synchronized boolean isTransmitting() {
        return transmitting;
    }

    public synchronized void setTransmitting(boolean transmitting) {
        this.transmitting = transmitting;
    }

    public synchronized boolean isLeaderMode() {
        return leaderMode;
    }

    public synchronized void setLeaderMode(boolean leaderMode) {
        this.leaderMode = leaderMode;
        // Turning leader mode on without moderation rights forces PTT and clears any press.
        // Turning it off does not restore the earlier mode, so micMode stays PTT until setMicMode
        // is called.
        if (leaderMode && !canModerate && micMode != IntercomVoxGate.MicMode.PTT) {
            micMode = IntercomVoxGate.MicMode.PTT;
            pttActive = false;
        }
    }

    public synchronized boolean canModerate() {
        return canModerate;
    }

    public synchronized void setCanModerate(boolean canModerate) {
        // Does not re-resolve micMode. Granting moderation later leaves a forced PTT in place
        // until setMicMode is called.
        this.canModerate = canModerate;
    }

    public synchronized boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public synchronized void setTtsEnabled(boolean ttsEnabled) {
        this.ttsEnabled = ttsEnabled;
    }

    public synchronized boolean isEarconsEnabled() {
        return earconsEnabled;
    }

    public synchronized void setEarconsEnabled(boolean earconsEnabled) {
        this.earconsEnabled = earconsEnabled;
    }

    public synchronized AudioRoutePreference getPreferredAudioRoute() {
        return preferredAudioRoute;
    }

    public synchronized void setPreferredAudioRoute(AudioRoutePreference route) {
        // Null is accepted, and selectRoute treats it as AUTO.
        this.preferredAudioRoute = route;
    }

    public synchronized ActiveAudioRoute getActiveAudioRoute() {
        return activeAudioRoute;
    }

    public synchronized void setActiveAudioRoute(ActiveAudioRoute route) {
        this.activeAudioRoute = route;
    }

    public synchronized ConnectionQualityLevel getConnectionQuality() {
        return connectionQuality;
    }

    public synchronized void setConnectionQuality(ConnectionQualityLevel quality) {
        this.connectionQuality = quality;
    }

    public synchronized long getNetworkLostSinceMs() {
        return networkLostSinceMs;
    }

    public synchronized void setNetworkLostSinceMs(long ms) {
        this.networkLostSinceMs = ms;
    }

    public synchronized String getPttHardwareKey() {
        return pttHardwareKey;
    }

    public synchronized void setPttHardwareKey(String keyCodeName) {
        this.pttHardwareKey = keyCodeName;
    }

    public synchronized List<ParticipantSnapshot> getParticipants() {
        return participants;
    }

    public synchronized void setParticipants(List<ParticipantSnapshot> next) {
        // Copies the input so that later changes to the caller's list are not seen here. A null
        // input becomes an empty list.
        participants = next != null ? Collections.unmodifiableList(new ArrayList<>(next)) : Collections.emptyList();
    }

    /**
     * Nazwa aktywnego mówcy — pierwszy nie-lokalny uczestnik, który mówi
     * i nie jest lokalnie wyciszony; null, gdy takiego nie ma.
     */
    public synchronized String activeSpeakerDisplayName() {
        // The first match in list order wins. The returned name is whatever the snapshot holds and
        // may itself be null.
        for (ParticipantSnapshot participant : participants) {
            if (!participant.isLocal && participant.isSpeaking && !participant.locallyMuted) {
                return participant.name;
            }
        }
        return null;
    }
}
