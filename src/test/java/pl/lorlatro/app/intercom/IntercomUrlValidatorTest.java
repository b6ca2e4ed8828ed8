package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntercomUrlValidatorTest {
    private static final String RTC = "wss://voice.example/intercom-rtc";
    private static final String RECONNECT = "https://voice.example/api/intercom/reconnect-token";

    @Test
    public void roomNamesAreAClanChannelOrARoomId() {
        // Accepted: a clan id of 19 digits still passes with surrounding spaces trimmed, and a
        // room: id with hex letters of either case, a dash and a suffix.
        for (String name : new String[] { "clan:12:ch:3", " clan:1234567890123456789:ch:1 ", "room:0123456789abcdefABCDEF-1234567890abc" })
            assertTrue(name, IntercomUrlValidator.isValidRoomName(name));
        for (String name : new String[] {
            null, "", "clan:012:ch:3", "clan:0:ch:3", "clan:12345678901234567890:ch:1", "clan:12:ch:3:x", "clan:12:ch:",
            "room:0123456789abcdef0123456789abcdef-12", "room:0123456789abcdef0123456789abcdef-12g", "Room:0123456789abcdef0123456789abcdef-123" })
            assertFalse(name, IntercomUrlValidator.isValidRoomName(name));
    }

    @Test
    public void theRtcUrlIsTheProductionSocketOrInDebugALoopbackOne() {
        // Surrounding spaces are trimmed and the result equals the bare URL.
        assertEquals(RTC, IntercomUrlValidator.requireValidRtcUrl(" " + RTC + " ", false));
        // Scheme and host compare without regard to case, while the path does not, as Intercom-rtc
        // is refused below.
        assertTrue(IntercomUrlValidator.isValidRtcUrl("WSS://Voice.Example/intercom-rtc", false));
        for (String url : new String[] {
            null, " ", "ws://voice.example/intercom-rtc", "wss://voice.example:443/intercom-rtc", "wss://voice.example:/intercom-rtc",
            "wss://voice.example/intercom-rtc/", "wss://voice.example/Intercom-rtc", "wss://voice.example/intercom-rtc?", "wss://voice.example/intercom-rtc#x",
            "wss://user@voice.example/intercom-rtc", "wss://voice.example.evil/intercom-rtc", "wss://voice.example/intercom rtc",
            "ws://127.0.0.1:7880/intercom-rtc" })
            assertFalse(url, IntercomUrlValidator.isValidRtcUrl(url, false));
        assertThrows(IllegalArgumentException.class, () -> IntercomUrlValidator.requireValidRtcUrl("wss://voice.example/rtc", false));

        assertTrue(IntercomUrlValidator.isValidRtcUrl("ws://127.0.0.1:7880/intercom-rtc", true));
        assertTrue(IntercomUrlValidator.isValidRtcUrl("wss://10.0.2.2/intercom-rtc", true));
        assertFalse(IntercomUrlValidator.isValidRtcUrl("http://10.0.2.2/intercom-rtc", true));
        assertFalse(IntercomUrlValidator.isValidRtcUrl("ws://192.168.0.2/intercom-rtc", true));
    }

    @Test
    public void theReconnectEndpointIsTheProductionHttpsPathOrInDebugALoopbackOne() {
        // A trailing newline is trimmed like spaces.
        assertEquals(RECONNECT, IntercomUrlValidator.requireValidReconnectEndpoint(RECONNECT + "\n", false));
        for (String url : new String[] {
            "http://voice.example/api/intercom/reconnect-token", "https://voice.example:8443/api/intercom/reconnect-token",
            "https://voice.example/api/intercom/reconnect-token?room=1", "https://voice.example/intercom-rtc",
            "https://app.example/api/intercom/reconnect-token", "http://10.0.2.2:8000/api/intercom/reconnect-token" })
            assertFalse(url, IntercomUrlValidator.isValidReconnectEndpoint(url, false));
        assertThrows(IllegalArgumentException.class, () -> IntercomUrlValidator.requireValidReconnectEndpoint(null, false));
        assertTrue(IntercomUrlValidator.isValidReconnectEndpoint("http://10.0.2.2:8000/api/intercom/reconnect-token", true));
        assertFalse(IntercomUrlValidator.isValidReconnectEndpoint("ws://127.0.0.1/api/intercom/reconnect-token", true));
    }

    @Test
    public void webOriginIsTheVoiceHostOverHttpsOrADebugLoopbackInDevBuilds() {
        assertTrue(IntercomUrlValidator.isAllowedWebOrigin("https://voice.example", false));
        // For the origin, case, surrounding spaces and a trailing slash are tolerated.
        assertTrue(IntercomUrlValidator.isAllowedWebOrigin(" HTTPS://Voice.Example/ ", false));
        assertTrue(IntercomUrlValidator.isAllowedWebOrigin("http://127.0.0.1:8081", true));
        assertTrue(IntercomUrlValidator.isAllowedWebOrigin("https://10.0.2.2:5174", true));
        assertTrue(IntercomUrlValidator.isAllowedWebOrigin("http://10.0.2.2", true));
        assertFalse(IntercomUrlValidator.isAllowedWebOrigin("http://127.0.0.1:8081", false));
        assertFalse(IntercomUrlValidator.isAllowedWebOrigin("http://127.0.0.1:3000", true));
        assertFalse(IntercomUrlValidator.isAllowedWebOrigin("ws://127.0.0.1:8081", true));
    }

    @Test
    public void webOriginRefusesAnyOtherOrMalformedForm() {
        // All run with debug on, so these refusals hold in debug builds too: inner whitespace,
        // http to production, explicit 443, a path, query, fragment, user info, an empty port, a
        // mailto URI, an underscore host, a bad percent escape and another host.
        for (String refused : new String[] {
            null,
            " ",
            "https://voice.example/\tx",
            "http://voice.example",
            "https://voice.example:443",
            "https://voice.example/app",
            "https://voice.example?x",
            "https://voice.example#x",
            "https://me@voice.example",
            "https://voice.example:",
            "mailto:voice.example",
            "https://voice_example",
            "https://voice.example/%zz",
            "https://other.example",
        }) assertFalse(refused, IntercomUrlValidator.isAllowedWebOrigin(refused, true));
    }
}
