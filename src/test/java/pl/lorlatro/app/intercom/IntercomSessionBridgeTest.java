/*
 * Checks the bridge's staged-connect handoff without Android. Staging a connect puts the shared
 * state into CONNECTING for that room. A second staging replaces the first and reports superseded
 * to the replaced callback. consumePendingConnect hands the staged params over once, and the
 * surviving callback records only the first outcome reported to it.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IntercomSessionBridgeTest {
    /**
     * Obtained through getInstance; the test consumes the connect it stages, so none is left
     * pending afterwards.
     */
    private final IntercomSessionBridge bridge = IntercomSessionBridge.getInstance();

    @Test
    public void aStagedConnectIsHandedOverOnceAndANewOneSupersedesItsCallback() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        IntercomSessionState.ConnectParams staged = params("clan:1:ch:1");
        bridge.stageConnect(params("clan:1:ch:9"), callback(first));
        bridge.stageConnect(staged, callback(second));
        // The replaced callback receives the failure code superseded, which callback() records as
        // its code string.
        assertEquals(List.of("superseded"), first);
        assertEquals(IntercomSessionState.ConnectionState.CONNECTING, bridge.getStateSnapshot().getConnectionState());
        assertEquals("clan:1:ch:1", bridge.getStateSnapshot().getRoomName());
        assertSame(staged, bridge.consumePendingConnect());
        // A second consume returns null: the handoff is one-shot.
        assertNull(bridge.consumePendingConnect());

        // Only the first outcome reaches the callback; the later failure and success are dropped,
        // so second holds one entry and first gains nothing.
        bridge.notifyConnectSuccess();
        bridge.notifyConnectFailure("network_error", "late");
        bridge.notifyConnectSuccess();
        assertEquals(List.of("success"), second);
        assertEquals(List.of("superseded"), first);
    }

    private static IntercomSessionBridge.ConnectCallback callback(List<String> outcomes) {
        return new IntercomSessionBridge.ConnectCallback() {
            @Override
            public void onConnectSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onConnectFailure(String code, String message) {
                outcomes.add(code);
            }
        };
    }

    /**
     * Only the RTC URL, token and room name vary; every other argument is a fixed filler value.
     */
    private static IntercomSessionState.ConnectParams params(String room) {
        return new IntercomSessionState.ConnectParams("wss://voice.example/intercom-rtc", "token", null, null, room,
            null, null, null, null, null, false, false, true, null, null, false, false);
    }
}
