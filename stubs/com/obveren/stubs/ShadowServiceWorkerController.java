/*
 * Stand-in for the phone's WebView provider, which Robolectric does not have: a shadow that gives
 * Capacitor's Bridge a ServiceWorkerController to hand its client to, and a current WebView package
 * for its minimum-version check. Not the real provider:
 * it takes the client and loads nothing.
 */
package com.obveren.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // This gives null, unlike Android, where the controller always returns a settings object.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
      }
    };
  }
}
