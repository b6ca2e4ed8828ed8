/*
 * Checks the two static methods of AuthCallback against fixed strings: parse turns a sign-in
 * return address into a one-entry map holding either a code or an error, and null otherwise, while
 * authorizationUrl accepts or rejects a provider sign-in address. Each rejected input is passed as
 * the assertion message, so a failure names the string that got through.
 */
package pl.lorlatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class AuthCallbackTest {
  /**
   * Eight repeats of five characters plus three more give a 43-character code of letters, digits,
   * underscore and hyphen; the same code with its first character cut, 42 long, is expected to be
   * refused.
   */
  private static final String CODE = "Ab0_-".repeat(8) + "xyz";
  private static final String RETURN = "https://routes.example/app/auth?code=";

  @Test
  public void parseTakesOneCodeOrKnownErrorFromTheExactReturnAddresses() {
    assertEquals(Map.of("code", CODE), AuthCallback.parse(RETURN + CODE));
    assertEquals(Map.of("code", CODE), AuthCallback.parse("pl.lorlatro.app://auth?code=" + CODE));
    assertEquals(Map.of("error", "cancelled"), AuthCallback.parse("pl.lorlatro.app://auth?error=cancelled"));
    String error = "https://routes.example/app/auth?error=profile_has_other";
    assertEquals(Map.of("error", "profile_has_other"), AuthCallback.parse(error));
    // Refused: plain http, an explicit default port, a trailing slash or extra path segment,
    // another custom-scheme host, a fragment, no query, a 42-character code, an extra parameter,
    // an unlisted error value, a space, and null.
    for (String refused : new String[] {
      "http://routes.example/app/auth?code=" + CODE,
      "https://routes.example:443/app/auth?code=" + CODE,
      "https://routes.example/app/auth/?code=" + CODE,
      "pl.lorlatro.app://auth/x?code=" + CODE,
      "pl.lorlatro.app://login?error=cancelled",
      RETURN + CODE + "#top",
      "https://routes.example/app/auth",
      RETURN + CODE.substring(1),
      RETURN + CODE + "&state=1",
      "pl.lorlatro.app://auth?error=boom",
      RETURN + "a b",
      null,
    }) assertNull(refused, AuthCallback.parse(refused));
  }

  @Test
  public void authorizationUrlAdmitsOnlyTheProvidersHttpsEndpointsWithAQuery() {
    for (String allowed : new String[] {
      "https://accounts.google.com/o/oauth2/v2/auth?client_id=x",
      "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=x",
      "https://www.facebook.com/v19.0/dialog/oauth?client_id=x",
      "https://github.com/login/oauth/authorize?client_id=x",
      "https://appleid.apple.com/auth/authorize?client_id=x",
    }) assertTrue(allowed, AuthCallback.authorizationUrl(allowed));
    // Refused even on a listed endpoint: plain http, user info, an explicit port 443, a fragment,
    // no query, another path or version segment, an unlisted host, no host, a space in the query,
    // and null.
    for (String refused : new String[] {
      "http://accounts.google.com/o/oauth2/v2/auth?client_id=x",
      "https://me@accounts.google.com/o/oauth2/v2/auth?client_id=x",
      "https://accounts.google.com:443/o/oauth2/v2/auth?client_id=x",
      "https://accounts.google.com/o/oauth2/v2/auth?client_id=x#top",
      "https://accounts.google.com/o/oauth2/v2/auth",
      "https://accounts.google.com/o/oauth2/auth?client_id=x",
      "https://www.facebook.com/v19.1/dialog/oauth?client_id=x",
      "https://accounts.example.com/o/oauth2/v2/auth?client_id=x",
      "https:/o/oauth2/v2/auth?client_id=x",
      "https://accounts.google.com/o/oauth2/v2/auth?client id",
      null,
    }) assertFalse(refused, AuthCallback.authorizationUrl(refused));
  }
}
