/*
 * The app's start here, where Robolectric is the Android host: starts the real MainActivity, then
 * carries out a file of steps (one JSON object a line, named by -Dsteps) as the web page and Android
 * would, and prints every reply and event that Capacitor sends back to the page and every activity
 * the app starts. Not a test: surefire runs it only when asked for by name (see README).
 *
 * Steps:
 *   {"launch": INTENT}                       start the app with this intent (else a plain launch)
 *   {"intent": INTENT}                       hand the running app a new intent
 *   {"plugin": P, "method": M, "options": O} call a plugin method as the page does, wait for its reply
 *   {"plugin": P, "listen": EVENT}           add a listener, as the page's addListener does
 *   {"grant": [PERMISSION, ...]}             grant permissions as the user does in Android's dialog
 * INTENT: {"action": "VIEW"|"SEND", "data": URI, "stream": URI, "type": MIME, "file": PATH}; a
 * "file" is served as content://pl.lorlatro.app.start/NAME and used as data (VIEW) or stream (SEND).
 */
package pl.lorlatro.app;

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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  private static final String FILES_AUTHORITY = "pl.lorlatro.app.start";

  @Test
  public void start() throws Exception {
    String stepsPath = System.getProperty("steps");
    if (stepsPath == null || stepsPath.isEmpty()) throw new IllegalArgumentException("give the steps file as -Dsteps=PATH");
    List<JSONObject> steps = new ArrayList<>();
    for (String line : Files.readAllLines(Paths.get(stepsPath)))
      if (!line.isBlank()) steps.add(new JSONObject(line));
    Robolectric.buildContentProvider(LocalFiles.class).create(FILES_AUTHORITY);

    Intent launch = !steps.isEmpty() && steps.get(0).has("launch") ? intent(steps.remove(0).getJSONObject("launch")) : null;
    System.out.println("> launch " + (launch != null ? launch.toUri(0) : "MAIN"));
    BridgeDriver app = BridgeDriver.launch(launch);
    app.printTo(line -> System.out.println("< " + line));
    app.drain();
    for (JSONObject step : steps) {
      System.out.println("> " + step);
      if (step.has("intent")) app.newIntent(intent(step.getJSONObject("intent")));
      else if (step.has("grant")) app.grant(strings(step.getJSONArray("grant")));
      else if (step.has("listen")) app.listen(step.getString("plugin"), step.getString("listen"));
      else call(app, step);
    }
  }

  /** Waits for the reply, or for the permission dialog that a grant step answers. */
  private static void call(BridgeDriver app, JSONObject step) throws Exception {
    String callbackId = app.post(step.getString("plugin"), step.getString("method"), step.optJSONObject("options"));
    app.waitUntil(() -> app.reply(callbackId) != null || app.permissionDialogOpen());
  }

  private static Intent intent(JSONObject step) {
    Intent intent = new Intent("android.intent.action." + step.optString("action", "VIEW"));
    Uri uri = step.has("file")
      ? Uri.parse("content://" + FILES_AUTHORITY + "/" + Uri.encode(new File(step.optString("file")).getAbsolutePath()))
      : step.has("data") ? Uri.parse(step.optString("data")) : null;
    String type = step.optString("type", null);
    if (!Intent.ACTION_SEND.equals(intent.getAction())) return intent.setDataAndType(uri, type);
    return intent.setType(type).putExtra(Intent.EXTRA_STREAM, step.has("stream") ? Uri.parse(step.optString("stream")) : uri);
  }

  private static String[] strings(JSONArray array) {
    String[] values = new String[array.length()];
    for (int i = 0; i < values.length; i++) values[i] = array.optString(i);
    return values;
  }

  /** Serves a local file's bytes and name, as a file manager's provider does. */
  public static final class LocalFiles extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
      cursor.addRow(new Object[] { file(uri).getName() });
      return cursor;
    }

    @Override public String getType(Uri uri) {
      return null;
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

    private static File file(Uri uri) {
      return new File(uri.getLastPathSegment());
    }
  }
}
