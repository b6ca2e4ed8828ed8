/*
 * Checks the WebChromeClient that MainActivity's WebView uses: geolocation prompts and
 * media-capture requests are allowed for one origin and refused for others. The client is called
 * directly with callbacks that record their answer, then the main looper is drained so any queued
 * answer lands before it is checked.
 */
package pl.lorlatro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
  private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
  private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

  @Test
  public void onlyTheVoiceOriginAskingForLocationOrCaptureReachesCapacitor() {
    BridgeDriver app = BridgeDriver.launch(null);
    // With every permission already granted, Capacitor's own handling grants what reaches it.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS
    );
    WebChromeClient client = shadowOf(app.webView).getWebChromeClient();

    List<String> geolocation = new ArrayList<>();
    // Each answer is recorded as "origin allow remember", so the expected list reads as the voice
    // origin allowed but not remembered and any other origin denied.
    GeolocationPermissions.Callback callback = (o, allow, remember) -> geolocation.add(o + " " + allow + " " + remember);
    client.onGeolocationPermissionsShowPrompt("https://voice.example", callback);
    client.onGeolocationPermissionsShowPrompt("https://other.example", callback);
    app.drain();
    assertEquals(List.of("https://voice.example true false", "https://other.example false false"), geolocation);

    assertEquals("grant", answer(app, "https://voice.example", AUDIO, VIDEO));
    assertEquals("deny", answer(app, "https://other.example", AUDIO));
    assertEquals("deny", answer(app, null, AUDIO));
    assertEquals("deny", answer(app, "https://voice.example"));
    // Capture plus any other resource is denied as a whole, even from the voice origin.
    assertEquals("deny", answer(app, "https://voice.example", AUDIO, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
  }

  private static String answer(BridgeDriver app, String origin, String... resources) {
    // Stays "none" unless grant or deny is called, so each assertion also proves the request got
    // an answer.
    String[] answer = { "none" };
    shadowOf(app.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() {
        return origin == null ? null : Uri.parse(origin);
      }

      @Override public String[] getResources() {
        return resources;
      }

      @Override public void grant(String[] granted) {
        answer[0] = "grant";
      }

      @Override public void deny() {
        answer[0] = "deny";
      }
    });
    // Runs whatever the client queued on the main looper before the answer is read.
    app.drain();
    return answer[0];
  }
}
