/*
 * Unit tests for the session state's pure rules and its setters, run on a fresh
 * IntercomSessionState per test. selectRoute picks an audio route from the preference and from
 * whether Bluetooth LE, Bluetooth HFP and wired output are present. resolveEffectiveMicMode
 * combines the requested mic mode, leader mode and the moderate right into the mode in force. The
 * stateful tests show applyConnectParams starting a session and clearing transient flags. They
 * show clearCredentialsAndReset dropping credentials while keeping the room and preferences, and
 * leader mode pinning the mic mode to PTT.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.lorlatro.app.intercom.IntercomSessionState.selectRoute;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.lorlatro.app.intercom.IntercomSessionState.ActiveAudioRoute;
import pl.lorlatro.app.intercom.IntercomSessionState.AudioRoutePreference;
import pl.lorlatro.app.intercom.IntercomSessionState.ConnectionState;
import pl.lorlatro.app.intercom.IntercomVoxGate.MicMode;

public class IntercomSessionStateTest {
    private final IntercomSessionState state = new IntercomSessionState();

    @Test
    public void routeFollowsThePreferenceAndTheHardwareAtHand() {
        // AUTO, no preference and BLUETOOTH all go BT LE, BT HFP, wired, then the earpiece.
        for (AudioRoutePreference preference : Arrays.asList(AudioRoutePreference.AUTO, null, AudioRoutePreference.BLUETOOTH)) {
            // The booleans say whether BT LE, BT HFP and wired output are available; the first
            // available one in that order wins, else the earpiece.
            assertEquals(ActiveAudioRoute.BLUETOOTH_LE, selectRoute(preference, true, true, true));
            assertEquals(ActiveAudioRoute.BLUETOOTH_HFP, selectRoute(preference, false, true, true));
            assertEquals(ActiveAudioRoute.WIRED, selectRoute(preference, false, false, true));
            assertEquals(ActiveAudioRoute.EARPIECE, selectRoute(preference, false, false, false));
        }
        // SPEAKER is chosen even with every other output present.
        assertEquals(ActiveAudioRoute.SPEAKER, selectRoute(AudioRoutePreference.SPEAKER, true, true, true));
        assertEquals(ActiveAudioRoute.WIRED, selectRoute(AudioRoutePreference.WIRED, true, true, true));
        // WIRED never falls back to Bluetooth.
        assertEquals(ActiveAudioRoute.EARPIECE, selectRoute(AudioRoutePreference.WIRED, true, true, false));
    }

    @Test
    public void aLeaderWhoCannotModerateIsAlwaysInPtt() {
        // Arguments are requested mode, leader mode and moderate right; a null request resolves to
        // VOX.
        assertEquals(MicMode.VOX, IntercomSessionState.resolveEffectiveMicMode(null, false, false));
        assertEquals(MicMode.OPEN, IntercomSessionState.resolveEffectiveMicMode(MicMode.OPEN, false, false));
        // Leader mode without the moderate right forces PTT; with it, as the next line shows, the
        // request stands.
        assertEquals(MicMode.PTT, IntercomSessionState.resolveEffectiveMicMode(MicMode.OPEN, true, false));
        assertEquals(MicMode.VOX, IntercomSessionState.resolveEffectiveMicMode(MicMode.VOX, true, true));
    }

    @Test
    public void connectParamsStartASessionAndClearingEndsItKeepingRoomAndPreferences() {
        state.setServerMuted(true);
        state.setGsmPaused(true);
        state.setTransmitting(true);
        // Transient flags and a participant are set first so the checks below show
        // applyConnectParams resets them.
        state.setParticipants(List.of(new IntercomSessionState.ParticipantSnapshot("a", "A", false, true, 0.5f, false, false, false, null)));
        // The blank title makes getRoomTitle fall back to the room name, as the joined string
        // shows; startMuted true gives localMuted.
        state.applyConnectParams(params(MicMode.OPEN, true, "  ", true));
        assertEquals(ConnectionState.CONNECTING, state.getConnectionState());
        assertEquals("wss://voice.example/intercom-rtc token reconnect clan:1:ch:2 channel ", state.getRtcUrl() + " " + state.getToken()
            + " " + state.getReconnectToken() + " " + state.getRoomTitle() + " " + state.getScopeKind() + " " + state.getScopeId());
        // OPEN requested with leader mode on comes out as PTT, the same rule as
        // resolveEffectiveMicMode.
        assertEquals(MicMode.PTT, state.getMicMode());
        assertTrue(state.isLocalMuted());
        assertFalse(state.isServerMuted() || state.isGsmPaused() || state.isTransmitting());
        assertTrue(state.getParticipants().isEmpty());

        // With null the state ends DISCONNECTED; a given state, ERROR below, is used instead.
        state.clearCredentialsAndReset(null);
        assertEquals(ConnectionState.DISCONNECTED, state.getConnectionState());
        assertNull(state.getRtcUrl());
        assertNull(state.getToken());
        assertNull(state.getReconnectToken());
        assertNull(state.getReconnectEndpoint());
        assertFalse(state.isLocalMuted() || state.isLeaderMode() || state.canModerate());
        // Room name, mic mode and the PTT hardware key F1 survive the reset.
        assertEquals("clan:1:ch:2 PTT F1", state.getRoomName() + " " + state.getMicMode() + " " + state.getPttHardwareKey());
        state.clearCredentialsAndReset(ConnectionState.ERROR);
        assertEquals(ConnectionState.ERROR, state.getConnectionState());
    }

    @Test
    public void leaderModeForcesPttUntilTheRiderMayModerate() {
        // Holding PTT and then leaving PTT mode releases the button.
        state.setMicMode(MicMode.PTT);
        state.setPttActive(true);
        state.setMicMode(MicMode.VOX);
        assertFalse(state.isPttActive());

        state.setPttActive(true);
        // Turning leader mode on both forces PTT and releases a held button; a later OPEN request
        // is overridden.
        state.setLeaderMode(true);
        assertEquals(MicMode.PTT, state.getMicMode());
        assertFalse(state.isPttActive());
        state.setMicMode(MicMode.OPEN);
        assertEquals(MicMode.PTT, state.getMicMode());
        // Turning leader mode off does not bring OPEN back; the mode stays PTT until set again.
        state.setLeaderMode(false);
        assertEquals(MicMode.PTT, state.getMicMode());

        // Connecting again with leader mode and OPEN still gives PTT; only after
        // setCanModerate(true) is OPEN accepted.
        state.applyConnectParams(params(MicMode.OPEN, true, "Kanał", false));
        assertEquals(MicMode.PTT, state.getMicMode());
        state.setCanModerate(true);
        state.setMicMode(MicMode.OPEN);
        assertEquals(MicMode.OPEN, state.getMicMode());
    }

    /**
     * Positional arguments set the RTC URL, token, reconnect token, reconnect endpoint, room name,
     * title, requested mode, leader flag, PTT key F1 and startMuted; the rest are fixed.
     */
    private static IntercomSessionState.ConnectParams params(MicMode mode, boolean leader, String title, boolean startMuted) {
        return new IntercomSessionState.ConnectParams(
            "wss://voice.example/intercom-rtc", "token", "reconnect", "https://voice.example/api/intercom/reconnect-token",
            "clan:1:ch:2", title, null, null, mode, null, leader, false, true, null, "F1", startMuted, false);
    }
}
