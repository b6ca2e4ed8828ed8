/*
 * Checks sign-in URLs in both directions. parse accepts only the exact app-link or custom-scheme
 * return address, and extracts either a 43-character code or one error name from a fixed set.
 * authorizationUrl admits only HTTPS authorization endpoints on a fixed list of provider hosts.
 * Both return null or false on any mismatch or URI syntax error instead of throwing.
 */
package pl.lorlatro.app;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

final class AuthCallback {
  static final String APP_LINK_HOST = "routes.example";
  static final String APP_LINK_PATH = "/app/auth";

  static Map<String, String> parse(String rawUrl) {
    try {
      final var uri = new URI(rawUrl);
      final var appLink = "https".equals(uri.getScheme())
        && APP_LINK_HOST.equals(uri.getRawAuthority())
        && APP_LINK_PATH.equals(uri.getRawPath());
      final var customScheme = "pl.lorlatro.app".equals(uri.getScheme())
        && "auth".equals(uri.getRawAuthority())
        && "".equals(uri.getRawPath());
      // Because && binds tighter than ||, a fragment rejects the URL even when the address
      // matched.
      if (!appLink && !customScheme || uri.getRawFragment() != null) return null;
      final var query = uri.getRawQuery();
      // The whole query must be a single parameter: "code=" followed by 43 characters gives a map
      // whose value starts at index 5, and any extra parameter makes the query fail the match.
      if (query != null && query.matches("code=[A-Za-z0-9_-]{43}")) return Collections.singletonMap("code", query.substring(5));
      if (
        query != null &&
        query.matches("error=(cancelled|failed|invitation_or_expired|reauthenticate|already_linked|unavailable|account_unavailable|wrong_account|profile_has_other)")
      ) return Collections.singletonMap("error", query.substring(6));
      return null;
    } catch (Exception error) {
      return null;
    }
  }

  static boolean authorizationUrl(String rawUrl) {
    try {
      final var uri = new URI(rawUrl);
      // A getPort value of -1 means no explicit port, so any stated port fails, as do user info, a
      // fragment or a missing query.
      if (
        !"https".equals(uri.getScheme()) ||
        uri.getRawUserInfo() != null ||
        uri.getPort() != -1 ||
        uri.getRawFragment() != null ||
        uri.getRawQuery() == null
      ) return false;
      final var path = uri.getRawPath();
      // A URI with no authority makes the switch throw on null, and the catch turns that into
      // false.
      return switch (uri.getRawAuthority()) {
        case "accounts.google.com" -> "/o/oauth2/v2/auth".equals(path);
        case "login.microsoftonline.com" -> "/common/oauth2/v2.0/authorize".equals(path);
        // Accepts any whole version number, such as /v19.0/dialog/oauth.
        case "www.facebook.com" -> path.matches("/v[0-9]+\\.0/dialog/oauth");
        case "github.com" -> "/login/oauth/authorize".equals(path);
        case "appleid.apple.com" -> "/auth/authorize".equals(path);
        default -> false;
      };
    } catch (Exception error) {
      return false;
    }
  }
}
