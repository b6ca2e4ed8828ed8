/*
 * Supports the roadbook screen. setKeepScreenOn toggles the window's keep-screen-on flag.
 * shareBase64 decodes a base64 payload, writes it as the only file in the cache export directory
 * and opens the system share chooser with a FileProvider URI. The export directory is the same one
 * GpxIntentPlugin.share uses, so each share clears whatever the other left there.
 */
package pl.lorlatro.app;

import android.content.Intent;
import android.util.Base64;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "RoadbookDevice")
public class RoadbookDevicePlugin extends Plugin {
  private static final int MAX_BYTES = 20 * 1024 * 1024;

  /**
   * Unlike the GPX share, leading dots are stripped instead of triggering the default:
   * "..report.pdf" becomes "report.pdf", and a name made only of dots ends up empty and gets the
   * default.
   */
  static String sanitizeFilename(String requestedName) {
    if (requestedName == null) return "gogpx-roadbook.pdf";
    var cleanName = requestedName.replaceAll("[^\\p{L}\\p{N}._-]+", "_");
    while (cleanName.startsWith(".")) cleanName = cleanName.substring(1);
    // Keeps the tail so the extension survives truncation.
    if (cleanName.length() > 120) cleanName = cleanName.substring(cleanName.length() - 120);
    return cleanName.isEmpty() ? "gogpx-roadbook.pdf" : cleanName;
  }

  @PluginMethod public void setKeepScreenOn(PluginCall call) {
    // Comparing against Boolean.TRUE treats a null result as false.
    final boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    final var activity = getActivity();
    if (activity == null) {
      call.reject("brak aktywności");
      return;
    }
    // Window flags are changed on the UI thread, and the call resolves only after the change is
    // applied.
    activity.runOnUiThread(() -> {
      if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }

  @PluginMethod public void shareBase64(PluginCall call) {
    final var encoded = call.getString("base64");
    if (encoded == null || encoded.isEmpty()) {
      call.reject("brak danych pliku");
      return;
    }
    final byte[] bytes;
    try {
      // Malformed input throws IllegalArgumentException, which is reported as an encoding
      // rejection instead of reaching the generic catch.
      bytes = Base64.decode(encoded, Base64.DEFAULT);
    } catch (IllegalArgumentException error) {
      call.reject("nieprawidłowe kodowanie base64", error);
      return;
    }
    // An empty decoded payload and one over 20 MiB both get the same rejection message.
    if (bytes.length == 0 || bytes.length > MAX_BYTES) {
      call.reject("maksymalny rozmiar pliku to 20 MB");
      return;
    }
    final var name = sanitizeFilename(call.getString("name", "gogpx-roadbook.pdf"));
    final var type = call.getString("type", "application/pdf");
    // An explicitly empty type also falls back to PDF.
    final var mimeType = type == null || type.isEmpty() ? "application/pdf" : type;
    try {
      final var directory = new File(getContext().getCacheDir(), "export");
      if (!directory.isDirectory() && !directory.mkdirs())
        throw new IllegalStateException("brak katalogu eksportu");
      final var stale = directory.listFiles();
      // Removes earlier exports, including files written by the GPX share, before writing the new
      // one.
      if (stale != null) for (var file : stale) if (file.isFile()) file.delete();
      final var output = new File(directory, name);
      try (var stream = new FileOutputStream(output)) {
        stream.write(bytes);
      }
      final var uri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        output
      );
      final var intent = new Intent(Intent.ACTION_SEND)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(intent, call.getString("title", "GOgpx Roadbook")));
      call.resolve();
    } catch (Exception error) {
      call.reject("nie udało się udostępnić pliku PDF", error);
    }
  }
}
