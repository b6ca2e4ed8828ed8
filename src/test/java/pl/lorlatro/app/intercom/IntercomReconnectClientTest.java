/*
 * Unit checks of IntercomReconnectClient without a network. parseResponse maps 401, 403 and 404 to
 * distinct refusal statuses, and any other non-200 code, a redirect included, to a transient error
 * whose message carries the code. A 200 succeeds only when the body is JSON with a token and an
 * rtc_url on the allowed host, the URL trimmed; anything else is transient with no URL or token.
 * fetchReconnectToken rejects a blank token, an odd room name or a foreign endpoint before
 * sending, and turns an unanswered request into a transient error.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.lorlatro.app.intercom.IntercomReconnectClient.Status.AUTH_EXPIRED;
import static pl.lorlatro.app.intercom.IntercomReconnectClient.Status.FORBIDDEN_OR_BANNED;
import static pl.lorlatro.app.intercom.IntercomReconnectClient.Status.ROOM_GONE;
import static pl.lorlatro.app.intercom.IntercomReconnectClient.Status.SUCCESS;
import static pl.lorlatro.app.intercom.IntercomReconnectClient.Status.TRANSIENT_ERROR;
import static pl.lorlatro.app.intercom.IntercomReconnectClient.parseResponse;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.junit.Test;

public class IntercomReconnectClientTest {
    private static final String ENDPOINT = "https://voice.example/api/intercom/reconnect-token";
    private static final String ROOM = "clan:12:ch:3";
    /**
     * The rtc_url has spaces around it to show it is trimmed, and leader_mode is absent, which
     * reads as false.
     */
    private static final String TICKET = "{\"rtc_url\":\" wss://voice.example/intercom-rtc \",\"token\":\"t-2\",\"server_muted\":true}";

    @Test
    public void refusalStatusesEndAndOtherStatusesAreTransient() {
        assertEquals(AUTH_EXPIRED, parseResponse(401, "", false).status);
        assertEquals(FORBIDDEN_OR_BANNED, parseResponse(403, "", false).status);
        assertEquals(ROOM_GONE, parseResponse(404, "", false).status);
        IntercomReconnectClient.Result redirect = parseResponse(302, TICKET, false);
        assertEquals(TRANSIENT_ERROR, redirect.status);
        // The valid ticket body does not help: a status other than 200 decides the result first.
        assertEquals("Błąd serwera (302)", redirect.message);
    }

    @Test
    public void ticketNeedsAnAllowedRtcUrlAndAToken() {
        IntercomReconnectClient.Result ok = parseResponse(200, TICKET, false);
        assertEquals(SUCCESS, ok.status);
        assertEquals("wss://voice.example/intercom-rtc", ok.rtcUrl);
        assertEquals("t-2", ok.token);
        assertTrue(ok.serverMuted);
        assertFalse(ok.leaderMode);
        assertNull(ok.message);

        // Each body breaks one rule: missing token, rtc_url on another host, or not JSON at all.
        String[] bad = {
            TICKET.replace("\"token\":\"t-2\",", ""),
            TICKET.replace("voice.example", "elsewhere.example"),
            "<html>busy</html>",
        };
        for (String body : bad) {
            IntercomReconnectClient.Result result = parseResponse(200, body, false);
            assertEquals(body, TRANSIENT_ERROR, result.status);
            assertNull(result.rtcUrl);
            assertNull(result.token);
        }
    }

    @Test
    public void inputsAreCheckedBeforeSendingAndNoAnswerIsTransient() {
        // Every request throws, so any status other than the transient one must come from checks
        // made before sending.
        IntercomReconnectClient offline = new IntercomReconnectClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build(), false);
        // A blank token gives AUTH_EXPIRED, a room name unlike clan:12:ch:3 gives ROOM_GONE and an
        // endpoint on another host gives AUTH_EXPIRED.
        assertEquals(AUTH_EXPIRED, offline.fetchReconnectToken(ENDPOINT, " ", ROOM).status);
        assertEquals(ROOM_GONE, offline.fetchReconnectToken(ENDPOINT, "rt-1", "lobby").status);
        assertEquals(AUTH_EXPIRED, offline.fetchReconnectToken(ENDPOINT.replace("voice", "elsewhere"), "rt-1", ROOM).status);
        // Valid inputs reach the interceptor, and its IOException becomes a transient error with
        // the no-connection message.
        IntercomReconnectClient.Result unanswered = offline.fetchReconnectToken(ENDPOINT, "rt-1", ROOM);
        assertEquals(TRANSIENT_ERROR, unanswered.status);
        assertEquals("Brak połączenia z serwerem", unanswered.message);
    }
}
