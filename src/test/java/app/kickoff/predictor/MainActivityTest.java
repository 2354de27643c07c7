package app.kickoff.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Starts the app as the launcher does, on a device that has a WebView package. */
  static MainActivity start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.setupActivity(MainActivity.class);
  }

  @Test
  public void startBuildsTheBridgeWithTheAppsPlugins() {
    Bridge bridge = start().getBridge();
    assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    assertNotNull(bridge.getPlugin("NativeTools"));
    assertNotNull(bridge.getPlugin("PushNotifications"));
  }
}
