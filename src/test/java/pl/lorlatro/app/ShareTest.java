/*
 * Drives the share bridge calls end to end under Robolectric. GpxIntent.share writes GPX text into
 * the cache's "export" directory, and RoadbookDevice.shareBase64 writes decoded PDF bytes there;
 * each call replaces whatever export was there before. Each then starts a chooser around an
 * ACTION_SEND intent that carries a FileProvider content URI with a read grant. Failed calls
 * answer with success false and an error message.
 */
package pl.lorlatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  /**
   * Holds non-ASCII letters, so the byte comparison proves the file is written as UTF-8.
   */
  private static final String GPX = "<gpx>Łódź</gpx>";
  private static final String FILES = "content://pl.lorlatro.app.fileprovider/export/";

  /**
   * FileProvider keeps each authority's roots in a static cache that outlives a test, while
   * Robolectric gives every test a new cache directory, so a later test's export would be refused.
   */
  @Before @After
  public void forgetFileProviderRoots() throws Exception {
    // The cache is private and static, so it is reached by reflection.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @Test
  public void gpxShareWritesTheOnlyExportAndOffersItThroughTheChooser() throws Exception {
    BridgeDriver app = BridgeDriver.launch(null);
    File export = new File(app.activity.getCacheDir(), "export");
    // The name ".hidden" does not survive: the export takes the default name "trasa.gpx".
    assertTrue(app.call("GpxIntent", "share", BridgeDriver.options("text", "old", "name", ".hidden")).getBoolean("success"));
    assertArrayEquals(new String[] { "trasa.gpx" }, export.list());

    // A second share leaves a single file, named from "my route/2.gpx" with the space and the
    // slash turned into underscores.
    JSONObject reply = app.call("GpxIntent", "share", BridgeDriver.options("text", GPX, "name", "my route/2.gpx"));
    assertTrue(reply.getBoolean("success"));
    assertArrayEquals(new String[] { "my_route_2.gpx" }, export.list());
    assertArrayEquals(GPX.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(export, "my_route_2.gpx").toPath()));
    // The last started activity is the chooser, and the send intent sits inside it as
    // EXTRA_INTENT.
    Intent chooser = lastStarted(app);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.parse(FILES + "my_route_2.gpx"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // Null options carry no text, so the call fails with its Polish message.
    JSONObject missing = app.call("GpxIntent", "share", null);
    assertFalse(missing.getBoolean("success"));
    assertEquals("brak treści pliku", missing.getJSONObject("error").getString("message"));
  }

  @Test
  public void roadbookShareWritesThePdfInPlaceOfAGpxExportAndOffersIt() throws Exception {
    BridgeDriver app = BridgeDriver.launch(null);
    File export = new File(app.activity.getCacheDir(), "export");
    byte[] pdf = "%PDF-1.7".getBytes(StandardCharsets.US_ASCII);
    // A GPX export is made first, so the check below shows the PDF replacing it.
    assertTrue(app.call("GpxIntent", "share", BridgeDriver.options("text", GPX)).getBoolean("success"));

    String base64 = Base64.encodeToString(pdf, Base64.DEFAULT);
    // Base64.DEFAULT ends its output with a newline, and the call still succeeds. The name loses
    // its leading dots and its space.
    JSONObject reply = app.call("RoadbookDevice", "shareBase64", BridgeDriver.options("base64", base64, "name", "..road book.pdf"));
    assertTrue(reply.getBoolean("success"));
    assertArrayEquals(new String[] { "road_book.pdf" }, export.list());
    assertArrayEquals(pdf, Files.readAllBytes(new File(export, "road_book.pdf").toPath()));
    Intent send = lastStarted(app).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/pdf", send.getType());
    assertEquals(Uri.parse(FILES + "road_book.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));

    // A later GPX share in turn replaces the PDF.
    assertTrue(app.call("GpxIntent", "share", BridgeDriver.options("text", GPX)).getBoolean("success"));
    assertArrayEquals(new String[] { "trasa.gpx" }, export.list());

    // Empty, malformed and newline-only input each fail with their own message. A lone "A" cannot
    // be valid base64, and "\n" is reported with the 20 MB size message.
    assertEquals("brak danych pliku", roadbookError(app, ""));
    assertEquals("nieprawidłowe kodowanie base64", roadbookError(app, "A"));
    assertEquals("maksymalny rozmiar pliku to 20 MB", roadbookError(app, "\n"));
  }

  /**
   * Takes the newest entry of the driver's started-activity list and fails on an empty list.
   */
  private static Intent lastStarted(BridgeDriver app) {
    return app.startedActivities.get(app.startedActivities.size() - 1);
  }

  /**
   * Sends shareBase64 with only a base64 value and reads the error message, so it expects a failed
   * reply.
   */
  private static String roadbookError(BridgeDriver app, String base64) throws Exception {
    JSONObject reply = app.call("RoadbookDevice", "shareBase64", BridgeDriver.options("base64", base64));
    return reply.getJSONObject("error").getString("message");
  }
}
