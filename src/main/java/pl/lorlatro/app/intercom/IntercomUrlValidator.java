/*
 * Decides whether server-supplied strings may be used as a voice room name, an RTC WebSocket
 * endpoint, a reconnect-token endpoint or a web origin. Every URL check first runs parseStrictUri,
 * which turns malformed or unusual input into null, then compares the lowercased scheme and host,
 * the port and the raw path against fixed constants. The production host passes only with the
 * secure scheme and no written port, while the two debug hosts pass only when debugDevBuild is
 * true. The require variants throw instead of returning false and return the trimmed input.
 */
package pl.lorlatro.app.intercom;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/** Allowlist checks for server-controlled intercom endpoints. */
public final class IntercomUrlValidator {

    public static final String PROD_HOST = "voice.example";

    public static final String RTC_PATH = "/intercom-rtc";

    public static final String RECONNECT_PATH = "/api/intercom/reconnect-token";

    /**
     * Accepts "clan:<id>:ch:<id>" with positive decimal ids of up to 19 digits and no leading
     * zero, or "room:" followed by exactly 36 hex digits or hyphens; "clan:12:ch:3" matches,
     * "clan:012:ch:3" does not, and hyphen positions are not checked.
     */
    private static final Pattern ROOM_NAME_PATTERN =
            Pattern.compile(
                    "^(?:clan:[1-9]\\d{0,18}:ch:[1-9]\\d{0,18}|room:[0-9a-fA-F-]{36})$");

    private IntercomUrlValidator() {}

    public static boolean isValidRoomName(String roomName) {
        // Trims before matching, so surrounding whitespace is tolerated although the caller keeps
        // the untrimmed string.
        return roomName != null && ROOM_NAME_PATTERN.matcher(roomName.trim()).matches();
    }

    public static boolean isValidRtcUrl(String url, boolean debugDevBuild) {
        URI uri = parseStrictUri(url);
        // Any query, even an empty "?", makes getRawQuery non-null and fails the check.
        if (uri == null || uri.getRawQuery() != null) {
            return false;
        }
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        int port = uri.getPort();
        String rawPath = uri.getRawPath();
        // The raw path must equal RTC_PATH exactly, so a trailing slash, a different case or
        // percent-encoding fails.
        if (host == null || !RTC_PATH.equals(rawPath)) {
            return false;
        }
        if (PROD_HOST.equals(host)) {
            return "wss".equals(scheme) && port == -1;
        }
        if (debugDevBuild && isDebugLoopbackHost(host)) {
            return ("ws".equals(scheme) || "wss".equals(scheme)) && isValidOptionalPort(port);
        }
        return false;
    }

    public static String requireValidRtcUrl(String url, boolean debugDevBuild) {
        if (!isValidRtcUrl(url, debugDevBuild)) {
            throw new IllegalArgumentException("Niedozwolony adres serwera głosowego");
        }
        // The trimmed string is returned because that is the form parseStrictUri actually checked.
        return url.trim();
    }

    public static boolean isValidReconnectEndpoint(String url, boolean debugDevBuild) {
        URI uri = parseStrictUri(url);
        if (uri == null || uri.getRawQuery() != null) {
            return false;
        }
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        int port = uri.getPort();
        String rawPath = uri.getRawPath();
        if (host == null || !RECONNECT_PATH.equals(rawPath)) {
            return false;
        }
        if (PROD_HOST.equals(host)) {
            return "https".equals(scheme) && port == -1;
        }
        if (debugDevBuild && isDebugLoopbackHost(host)) {
            return ("http".equals(scheme) || "https".equals(scheme)) && isValidOptionalPort(port);
        }
        return false;
    }

    public static String requireValidReconnectEndpoint(String url, boolean debugDevBuild) {
        if (!isValidReconnectEndpoint(url, debugDevBuild)) {
            throw new IllegalArgumentException("Niedozwolony adres odświeżania sesji");
        }
        return url.trim();
    }

    public static boolean isAllowedWebOrigin(String url, boolean debugDevBuild) {
        URI uri = parseStrictUri(url);
        if (uri == null || uri.getRawQuery() != null) {
            return false;
        }
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        int port = uri.getPort();
        String rawPath = uri.getRawPath();
        if (host == null || (rawPath != null && !rawPath.isEmpty() && !"/".equals(rawPath))) {
            return false;
        }
        if (PROD_HOST.equals(host)) {
            return "https".equals(scheme) && port == -1;
        }
        if (debugDevBuild && isDebugLoopbackHost(host)) {
            // Debug origins allow only the default port, 8081 or 5174, not the full range used by
            // the other two checks.
            return ("http".equals(scheme) || "https".equals(scheme))
                    && (port == -1 || port == 8081 || port == 5174);
        }
        return false;
    }

    private static URI parseStrictUri(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Every character at or below space, plus DEL, is rejected after trimming, so embedded
        // spaces, tabs or line breaks fail.
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c <= 0x20 || c == 0x7F) {
                return null;
            }
        }
        try {
            URI uri = new URI(trimmed);
            if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                return null;
            }
            String rawAuthority = uri.getRawAuthority();
            // The authority is null for opaque or relative input such as "mailto:x", and a literal
            // "@" is refused outright.
            if (rawAuthority == null || rawAuthority.isEmpty()
                    || rawAuthority.contains("@")) {
                return null;
            }
            String host = uri.getHost();
            if (host == null) {
                return null;
            }
            // Rebuilding host[:port] and comparing it with the raw authority rejects forms the
            // parser accepts but normalizes, such as "voice.example:" with an empty port, where
            // getPort is -1 but the raw authority keeps the colon.
            if (!rawAuthorityMatchesHostAndPort(rawAuthority, host, uri.getPort())) {
                return null;
            }
            return uri;
        } catch (Exception e) {
            // Every parse error, including URISyntaxException, becomes null, so callers only ever
            // see a null or an accepted URI.
            return null;
        }
    }

    private static boolean rawAuthorityMatchesHostAndPort(
            String rawAuthority, String host, int port) {
        String expected;
        if (port != -1) {
            expected = host + ":" + port;
        } else {
            expected = host;
        }
        return expected.equalsIgnoreCase(rawAuthority);
    }

    private static boolean isDebugLoopbackHost(String host) {
        return "127.0.0.1".equals(host) || "10.0.2.2".equals(host);
    }

    private static boolean isValidOptionalPort(int port) {
        return port == -1 || (port >= 1 && port <= 65535);
    }

    private static String lower(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
