/*
 * Checks the whole reconnect flow against a MockWebServer. After the room drops, the service asks
 * the reconnect endpoint for a fresh ticket, retrying with growing delays, applies the ticket's
 * server mute and leader mode, and rejoins. Responses 401, 403 and 404 end the session as
 * auth_expired, banned and room_closed; twenty 500s end it as connection_timeout; a
 * PARTICIPANT_REMOVED drop ends it without asking. The service's client is swapped for one routed
 * to the local server and its executor for DelayRecorder, so the backoff schedule is checked
 * without waiting.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.livekit.android.events.DisconnectReason;
import io.livekit.android.events.RoomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.lorlatro.app.BridgeDriver;

@RunWith(RobolectricTestRunner.class)
public class IntercomReconnectTest {
    private static final String ENDPOINT = "https://voice.example/api/intercom/reconnect-token";

    private final MockWebServer server = new MockWebServer();
    private final List<String> requestedUrls = new CopyOnWriteArrayList<>();
    /** Sends the reconnect client's requests for voice.example to the server on this machine. */
    private final OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> {
        requestedUrls.add(chain.request().url().toString());
        return chain.proceed(chain.request().newBuilder().url(server.url(chain.request().url().encodedPath())).build());
    }).build();
    private BridgeDriver app;

    @After
    public void finish() throws Exception {
        if (app != null) app.finish();
        server.shutdown();
    }

    @Test
    public void droppedRoomIsRecoveredWithFreshCredentialsOrEndedWithItsReason() throws Exception {
        app = IntercomHarness.launch();
        DelayRecorder delays = connect();
        // First attempt gets 503 (transient), the second the ticket: two requests with delays 0
        // and 2000 ms.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("{\"rtc_url\":\"" + IntercomHarness.RTC_URL + "\",\"token\":\""
            + IntercomHarness.token("rider-1", "Ola 2", false) + "\",\"server_muted\":true,\"leader_mode\":true}"));
        // A drop with a null reason starts the recovery.
        IntercomHarness.serverSends(app, new RoomEvent.Disconnected(IntercomHarness.room(app), null, null));
        app.waitUntil(() -> server.getRequestCount() == 2 && "connected".equals(IntercomHarness.lastState(app).optString("connectionState")));
        // takeRequest returns the first attempt, the one answered 503.
        RecordedRequest request = server.takeRequest();
        assertEquals(ENDPOINT, requestedUrls.get(0));
        assertEquals("Bearer rt-1", request.getHeader("Authorization"));
        assertEquals("{\"room_name\":\"clan:12:ch:3\"}", request.getBody().readUtf8());
        assertEquals(List.of(0L, 2000L), delays.delaysMs);
        // The name from the ticket's token shows the room was joined again with the fresh
        // credentials.
        assertEquals("Ola 2", IntercomHarness.room(app).getLocalParticipant().getName());
        // The ticket's server mute and leader mode are applied before the room is joined again.
        JSONObject ticket = app.events("stateChanged").stream().filter(s -> s.optBoolean("leaderMode")).findFirst().get();
        assertEquals("reconnecting", ticket.getString("connectionState"));
        assertTrue(ticket.getBoolean("serverMuted"));
        // Leader mode from the ticket leaves the mic in ptt.
        assertEquals("ptt", IntercomHarness.lastState(app).getString("micMode"));

        IntercomDevice.network(app, false);
        // Losing the network while connected reports reconnecting and, as the request count below
        // shows, asks the server nothing.
        assertEquals("reconnecting", IntercomHarness.lastState(app).getString("connectionState"));

        for (String[] ending : new String[][] {{"401", "auth_expired"}, {"403", "banned"}, {"404", "room_closed"}}) {
            // On the first pass the session from the network-loss step still runs; each refusal
            // stops the service, so later passes connect again.
            if (IntercomHarness.service(app) == null) connect();
            server.enqueue(new MockResponse().setResponseCode(Integer.parseInt(ending[0])));
            assertEquals(ending[1], dropUntilEnded(null));
        }

        delays = connect();
        // Count trace: 2 requests from the first recovery, 3 refusals, then 20 failures makes 25;
        // delays double from 2000 to a 30000 cap after the first immediate try.
        for (int i = 0; i < 20; i++) server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("connection_timeout", dropUntilEnded(DisconnectReason.SIGNAL_CLOSE));
        assertEquals(25, server.getRequestCount());
        List<Long> backoff = new ArrayList<>(List.of(0L, 2000L, 4000L, 8000L, 16000L));
        backoff.addAll(Collections.nCopies(15, 30000L));
        assertEquals(backoff, delays.delaysMs);

        connect();
        assertEquals("participant_removed", dropUntilEnded(DisconnectReason.PARTICIPANT_REMOVED));
        // PARTICIPANT_REMOVED ends the session without a request, so the count stays 25.
        assertEquals(25, server.getRequestCount());
    }

    /** Connects with reconnect credentials; the service then asks the test server, its delays recorded. */
    private DelayRecorder connect() throws Exception {
        IntercomHarness.connect(app, "reconnectToken", "rt-1", "reconnectEndpoint", ENDPOINT);
        IntercomForegroundService service = IntercomHarness.service(app);
        ReflectionHelpers.setField(service, "reconnectClient", new IntercomReconnectClient(http, false));
        // The service's own executor is shut down before the recorder replaces it, so only the
        // recorder runs attempts.
        ReflectionHelpers.<ExecutorService>getField(service, "reconnectExecutor").shutdownNow();
        DelayRecorder delays = new DelayRecorder();
        ReflectionHelpers.setField(service, "reconnectExecutor", delays);
        return delays;
    }

    /** Drops the room and returns the reason the session then ends with. */
    private String dropUntilEnded(DisconnectReason reason) {
        // Counts earlier disconnected events so the wait needs a new one and not one left from a
        // previous ending.
        int seen = app.events("disconnected").size();
        IntercomHarness.serverSends(app, new RoomEvent.Disconnected(IntercomHarness.room(app), reason, null));
        app.waitUntil(() -> app.events("disconnected").size() > seen && IntercomHarness.service(app) == null);
        return app.awaitEvent("disconnected").optString("reason");
    }

    /** Runs each attempt at once and keeps the delay the service asked for. */
    private static final class DelayRecorder extends ScheduledThreadPoolExecutor {
        final List<Long> delaysMs = new CopyOnWriteArrayList<>();

        DelayRecorder() {
            // One thread, so attempts run one after another in the order they were scheduled.
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            delaysMs.add(unit.toMillis(delay));
            // The requested delay is kept for the assertions while the attempt itself runs at
            // once.
            return super.schedule(command, 0, unit);
        }
    }
}
