/*
 * Checks that IntercomNotificationHelper.formatStatus picks a single status line from
 * IntercomSessionState by fixed precedence, by setting every condition at once and clearing them
 * from the top down. The order shown is GSM pause, reconnecting, connecting, server mute, local
 * mute, a remote speaker, then the transmit or quiet line carrying the mic mode name.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class IntercomNotificationHelperTest {

    @Test
    public void statusLineTakesTheFirstConditionInPriorityOrder() {
        IntercomSessionState state = new IntercomSessionState();
        state.setGsmPaused(true);
        state.setConnectionState(IntercomSessionState.ConnectionState.RECONNECTING);
        state.setServerMuted(true);
        state.setLocalMuted(true);
        state.setTransmitting(true);
        state.setParticipants(List.of(
            speaker("rider-1", "Ola", true, false),
            speaker("rider-2", "Ewa", false, true),
            speaker("rider-3", "Bartek", false, false)));

        assertEquals("Wstrzymano — połączenie GSM", IntercomNotificationHelper.formatStatus(state));
        state.setGsmPaused(false);
        assertEquals("Brak zasięgu — ponawiam…", IntercomNotificationHelper.formatStatus(state));
        state.setConnectionState(IntercomSessionState.ConnectionState.CONNECTING);
        assertEquals("Łączenie…", IntercomNotificationHelper.formatStatus(state));
        state.setConnectionState(IntercomSessionState.ConnectionState.CONNECTED);
        assertEquals("Wyciszony przez prowadzącego", IntercomNotificationHelper.formatStatus(state));
        state.setServerMuted(false);
        assertEquals("Mikrofon wyciszony", IntercomNotificationHelper.formatStatus(state));
        // The local speaker and a locally muted one are passed over.
        state.setLocalMuted(false);
        // Of the three listed, rider-1 is local and rider-2 is locally muted, so rider-3's name is
        // used.
        assertEquals("Bartek mówi teraz", IntercomNotificationHelper.formatStatus(state));
        state.setParticipants(List.of());
        // With nobody listed, transmitting gives the transmit line, and the mic mode, never set
        // here, reads as VOX.
        assertEquals("Nadajesz — VOX", IntercomNotificationHelper.formatStatus(state));
        state.setTransmitting(false);
        state.setMicMode(IntercomVoxGate.MicMode.OPEN);
        assertEquals("Cisza — Otwarty", IntercomNotificationHelper.formatStatus(state));
    }

    private static IntercomSessionState.ParticipantSnapshot speaker(String identity, String name, boolean local, boolean locallyMuted) {
        // Every snapshot gets the same fixed arguments, so only identity, name, local and
        // locallyMuted tell the three apart.
        return new IntercomSessionState.ParticipantSnapshot(identity, name, local, true, 0.5f, false, locallyMuted, false, null);
    }
}
