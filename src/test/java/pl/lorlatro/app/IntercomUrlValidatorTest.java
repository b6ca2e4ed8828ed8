package pl.lorlatro.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.lorlatro.app.intercom.IntercomUrlValidator.isAllowedWebOrigin;

import org.junit.Test;

public class IntercomUrlValidatorTest {
  @Test
  public void webOriginIsTheVoiceHostOverHttpsOrADebugLoopbackInDevBuilds() {
    assertTrue(isAllowedWebOrigin("https://voice.example", false));
    assertTrue(isAllowedWebOrigin(" HTTPS://Voice.Example/ ", false));
    assertTrue(isAllowedWebOrigin("http://127.0.0.1:8081", true));
    assertTrue(isAllowedWebOrigin("https://10.0.2.2:5174", true));
    assertTrue(isAllowedWebOrigin("http://10.0.2.2", true));
    assertFalse(isAllowedWebOrigin("http://127.0.0.1:8081", false));
    assertFalse(isAllowedWebOrigin("http://127.0.0.1:3000", true));
    assertFalse(isAllowedWebOrigin("ws://127.0.0.1:8081", true));
  }

  @Test
  public void webOriginRefusesAnyOtherOrMalformedForm() {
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
    }) assertFalse(refused, isAllowedWebOrigin(refused, true));
  }
}
