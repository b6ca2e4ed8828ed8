/*
 * Checks the GpxIntent plugin on files that reach the app by intent: a VIEW or SEND intent carries
 * a content URI, and the page either collects the file once with takePending or hears it as a
 * gpxOpen event. A local provider under the files authority serves bytes written to temp files,
 * looked up by URI path in a shared static map that file() fills.
 */
package pl.lorlatro.app;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpxIntentPluginTest {
  private static final String GPX = "<gpx>Łódź</gpx>";
  /**
   * Maps a URI path such as /named/7 to the temp file holding its bytes; openFile reads from here.
   */
  private static final Map<String, File> FILES = new HashMap<>();

  /** Serves a file's bytes, and a display name for content://files/named/... and none for other paths. */
  public static class Provider extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(FILES.get(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
      // Only /named/ paths get a display name; other paths get null, so the tests can see which
      // name is used without one.
      cursor.addRow(new Object[] { uri.getPath().startsWith("/named/") ? "Trasa.gpx" : null });
      return cursor;
    }

    @Override public String getType(Uri uri) {
      return "application/gpx+xml";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private static Uri file(String path, byte[] bytes) throws IOException {
    Robolectric.buildContentProvider(Provider.class).create("files");
    File file = File.createTempFile("served", ".gpx");
    file.deleteOnExit();
    FILES.put("/" + path, Files.write(file.toPath(), bytes).toFile());
    return Uri.parse("content://files/" + path);
  }

  private static JSONObject takePending(BridgeDriver app) throws Exception {
    return app.call("GpxIntent", "takePending", null).getJSONObject("data");
  }

  private static JSONObject pendingAfterLaunch(Intent intent) throws Exception {
    return takePending(BridgeDriver.launch(intent));
  }

  @Test
  public void aGpxFileThatLaunchedTheAppIsHandedOutOnce() throws Exception {
    // The non-ASCII letters in GPX are written as UTF-8, so matching text checks that the plugin
    // decodes them that way.
    byte[] gpx = GPX.getBytes(StandardCharsets.UTF_8);
    BridgeDriver app = BridgeDriver.launch(new Intent(Intent.ACTION_VIEW, file("named/7", gpx)));
    JSONObject file = takePending(app).getJSONObject("file");
    assertEquals("Trasa.gpx", file.getString("name"));
    assertEquals(GPX, file.getString("text"));
    assertEquals(2, file.length());
    // A second take is empty: the file is handed out once.
    assertEquals("{}", takePending(app).toString());

    Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("plain/route.gpx", gpx));
    // With no display name from the provider, the expected name is the URI's last segment.
    assertEquals("route.gpx", pendingAfterLaunch(send).getJSONObject("file").getString("name"));

    // 20 * 1024 * 1024 + 1 is 20,971,521 bytes, one past 20 MB, so the file comes back with an
    // error instead of text.
    Intent big = new Intent(Intent.ACTION_VIEW, file("plain/big.gpx", new byte[20 * 1024 * 1024 + 1]));
    assertEquals("maksymalny rozmiar pliku to 20 MB", pendingAfterLaunch(big).getJSONObject("file").getString("error"));

    Intent local = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/route.gpx"));
    assertEquals("{}", pendingAfterLaunch(local).toString());
  }

  @Test
  public void aGpxFileSentToTheRunningAppWaitsForAGpxOpenListener() throws Exception {
    BridgeDriver app = BridgeDriver.launch(null);
    Uri uri = file("named/8", GPX.getBytes(StandardCharsets.UTF_8));
    app.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
    // The SEND intent reached the running app before any gpxOpen listener existed, yet the event
    // is still expected after listening, so the file waits for it.
    app.listen("GpxIntent", "gpxOpen");
    JSONObject file = app.awaitEvent("gpxOpen");
    assertEquals("Trasa.gpx", file.getString("name"));
    assertEquals(GPX, file.getString("text"));
  }
}
