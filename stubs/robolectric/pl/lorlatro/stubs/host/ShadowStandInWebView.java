/*
 * Stand-in for the installed WebView package under Robolectric, where none is installed: Capacitor's
 * Bridge reads its version before it loads the page. Reports a current WebView; everything else is
 * Robolectric's own ShadowWebView. Registered in src/test/resources/robolectric.properties.
 */
package pl.lorlatro.stubs.host;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowStandInWebView extends ShadowWebView {
  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.android.webview";
    info.versionName = "131.0.0.0";
    return info;
  }
}
