package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static pl.lorlatro.app.intercom.IntercomSessionState.selectRoute;

import java.util.Arrays;

import org.junit.Test;

import pl.lorlatro.app.intercom.IntercomSessionState.ActiveAudioRoute;
import pl.lorlatro.app.intercom.IntercomSessionState.AudioRoutePreference;

public class IntercomSessionStateTest {

    @Test
    public void routeFollowsThePreferenceAndTheHardwareAtHand() {
        // AUTO, no preference and BLUETOOTH all go BT LE, BT HFP, wired, then the earpiece.
        for (AudioRoutePreference preference : Arrays.asList(AudioRoutePreference.AUTO, null, AudioRoutePreference.BLUETOOTH)) {
            assertEquals(ActiveAudioRoute.BLUETOOTH_LE, selectRoute(preference, true, true, true));
            assertEquals(ActiveAudioRoute.BLUETOOTH_HFP, selectRoute(preference, false, true, true));
            assertEquals(ActiveAudioRoute.WIRED, selectRoute(preference, false, false, true));
            assertEquals(ActiveAudioRoute.EARPIECE, selectRoute(preference, false, false, false));
        }
        assertEquals(ActiveAudioRoute.SPEAKER, selectRoute(AudioRoutePreference.SPEAKER, true, true, true));
        assertEquals(ActiveAudioRoute.WIRED, selectRoute(AudioRoutePreference.WIRED, true, true, true));
        // WIRED never falls back to Bluetooth.
        assertEquals(ActiveAudioRoute.EARPIECE, selectRoute(AudioRoutePreference.WIRED, true, true, false));
    }
}
