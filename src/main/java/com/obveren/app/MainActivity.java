/*
 * Hosts the Capacitor WebView. It registers four plugins and restricts WebView settings. It keeps
 * navigation to the portal host inside the app, opens other https links outside it, and drops
 * every other scheme. Portal downloads go to the system DownloadManager with the WebView's cookie.
 */
package com.obveren.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
  /**
   * Only the scheme and a case-insensitive host are checked; any path or port passes.
   */
  private boolean trusted(Uri uri) {
    return "https".equals(uri.getScheme()) && "portal.example".equalsIgnoreCase(uri.getHost());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate because the Capacitor bridge is created there.
    registerPlugin(AppFilesPlugin.class);
    registerPlugin(FieldCapturePlugin.class);
    registerPlugin(VideoPreviewPlugin.class);
    registerPlugin(OfficialReportsPlugin.class);
    super.onCreate(savedInstanceState);
    WebView webView = getBridge().getWebView();
    webView.setBackgroundColor(ContextCompat.getColor(this, R.color.obveren_launch_background));
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setAllowContentAccess(false);
    webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (trusted(uri)) {
          return super.shouldOverrideUrlLoading(view, request);
        }
        // Returning true cancels the load, so http, intent, mailto and other schemes are dropped
        // silently.
        if (!"https".equals(uri.getScheme())) return true;
        // External https links open in a custom tab, or a browser as fallback.
        try {
          new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(MainActivity.this, uri);
        } catch (Exception ignored) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (Exception ignoredAgain) {
          }
        }
        // Returning true keeps the external page out of the app WebView.
        return true;
      }
    });
    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      Uri uri = Uri.parse(url);
      // Downloads from any other host are ignored.
      if (!trusted(uri)) return;
      try {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The WebView cookie is added so the download manager's request uses the same session.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) request.addRequestHeader("Cookie", cookie);
        request.addRequestHeader("User-Agent", userAgent);
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is guessed from the URL, Content-Disposition and MIME type, and the file
        // is saved to the public Downloads folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
      } catch (Exception ignored) {
      }
    });
  }
}
