package webview;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the system WebView provider, a part of the device that Robolectric does not have.
 * Named in robolectric.properties, so it is active for every Robolectric run. It reports an
 * installed WebView package and hands out a service worker controller, the two things Capacitor's
 * Bridge asks of the provider while it starts; everything else is Robolectric's ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.android.webview";
    info.versionName = "124.0.6367.0";
    return info;
  }

  /** The provider's service worker controller; there are no service workers to hand requests to. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
      return CONTROLLER;
    }
  }
}
