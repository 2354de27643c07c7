/*
 * Starts MainActivity under Robolectric and checks that the Capacitor bridge it builds loads the
 * local page and holds both the app's NativeTools plugin and the push-notifications plugin. The
 * other test classes reuse the start helpers to boot the app.
 */
package app.kickoff.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static MainActivity start() {
    return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  /** Starts the app as the launcher does, on a device that has a WebView package. */
  static MainActivity start(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    // The package is set before setup(), which takes the activity through create, start and
    // resume. The bridge is built during that setup, so it must already see a WebView package.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void startBuildsTheBridgeWithTheAppsPlugins() {
    Bridge bridge = start().getBridge();
    // The bridge loads the bundled page from the local origin, not from a remote server.
    assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    assertNotNull(bridge.getPlugin("NativeTools"));
    assertNotNull(bridge.getPlugin("PushNotifications"));
  }
}
