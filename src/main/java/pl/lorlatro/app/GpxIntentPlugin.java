/*
 * Moves GPX text between Android intents and the web layer. read handles incoming VIEW or SEND
 * intents that carry a content URI and returns a JSObject with a name plus either text or an
 * error. The launch intent's result waits in pending until takePending collects it once, while
 * later intents are pushed as retained gpxOpen events. share works the other way: it writes text
 * to the only file in the cache export directory and hands a FileProvider URI to the system share
 * chooser.
 */
package pl.lorlatro.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "GpxIntent")
public class GpxIntentPlugin extends Plugin {
  private static final int MAX_BYTES = 20 * 1024 * 1024;
  private JSObject pending;

  /**
   * The launch intent is read here and then replaced, so later calls to getIntent no longer see
   * the file.
   */
  @Override public void load() {
    pending = read(getActivity().getIntent());
    getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
  }

  @Override protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    final var file = read(intent);
    // With retention set, the event is kept until a listener registers, even if none exists when
    // it fires.
    if (file != null) notifyListeners("gpxOpen", file, true);
  }

  /**
   * Resolves an empty object when nothing is pending, so each launch file is handed out at most
   * once.
   */
  @PluginMethod public void takePending(PluginCall call) {
    final var result = new JSObject();
    if (pending != null) {
      result.put("file", pending);
      pending = null;
    }
    call.resolve(result);
  }

  @PluginMethod public void share(PluginCall call) {
    final var text = call.getString("text");
    if (text == null) {
      call.reject("brak treści pliku");
      return;
    }
    final var bytes = text.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_BYTES) {
      call.reject("maksymalny rozmiar pliku to 20 MB");
      return;
    }
    final var requestedName = call.getString("name", "trasa.gpx");
    // Each run of characters other than letters, digits, dot, underscore and hyphen becomes one
    // underscore, so "my route/2.gpx" becomes "my_route_2.gpx".
    final var cleanName = requestedName.replaceAll("[^\\p{L}\\p{N}._-]+", "_");
    // Keeps the last 120 characters so the extension survives truncation.
    final var boundedName = cleanName.length() > 120
      ? cleanName.substring(cleanName.length() - 120)
      : cleanName;
    // A name starting with a dot falls back to the default instead of becoming a hidden file.
    final var name = boundedName.isEmpty() || boundedName.startsWith(".") ? "trasa.gpx" : boundedName;
    try {
      final var directory = new File(getContext().getCacheDir(), "export");
      if (!directory.isDirectory() && !directory.mkdirs())
        throw new IllegalStateException("brak katalogu eksportu");
      final var stale = directory.listFiles();
      // Deletes earlier exports before writing, so only the newest file remains; a failed delete
      // is ignored.
      if (stale != null) for (var file : stale) if (file.isFile()) file.delete();
      final var output = new File(directory, name);
      try (var stream = new FileOutputStream(output)) {
        stream.write(bytes);
      }
      // The authority must match the FileProvider registered as packageName plus ".fileprovider";
      // a mismatch throws and is reported through the catch below.
      final var uri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        output
      );
      final var intent = new Intent(Intent.ACTION_SEND)
        .setType(call.getString("type", "application/gpx+xml"))
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(intent, call.getString("title", "GOgpx")));
      call.resolve();
    } catch (Exception error) {
      call.reject("nie udało się udostępnić pliku", error);
    }
  }

  private JSObject read(Intent intent) {
    if (intent == null) return null;
    Uri uri = null;
    if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
    else if (Intent.ACTION_SEND.equals(intent.getAction()))
      uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    // Only content URIs are read; file and other schemes return null and produce no result.
    if (uri == null || !"content".equals(uri.getScheme())) return null;
    final var result = new JSObject();
    result.put("name", displayName(uri));
    try {
      try (var input = getContext().getContentResolver().openInputStream(uri)) {
        if (input == null) return null;
        final var output = new ByteArrayOutputStream();
        final var buffer = new byte[65536];
        // The size check runs after each chunk, so up to one 64 KiB chunk beyond MAX_BYTES is
        // buffered before the error is returned.
        for (int read; (read = input.read(buffer)) > 0;) {
          output.write(buffer, 0, read);
          if (output.size() > MAX_BYTES) {
            result.put("error", "maksymalny rozmiar pliku to 20 MB");
            return result;
          }
        }
        // Always decodes as UTF-8, whatever encoding the file declares.
        result.put("text", new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } catch (Exception error) {
      result.put("error", "nie udało się odczytać pliku");
    }
    return result;
  }

  private String displayName(Uri uri) {
    try (var cursor = getContext().getContentResolver()
      .query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      // If the query fails or the name is null, the name falls back to the URI's last path segment
      // and then to a fixed default.
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
    } catch (Exception ignore) {
    }
    final var fallback = uri.getLastPathSegment();
    return fallback != null ? fallback : "slad.gpx";
  }
}
