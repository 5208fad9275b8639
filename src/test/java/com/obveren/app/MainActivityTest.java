/*
 * Checks how MainActivity sets up the Capacitor bridge's WebView: the URL it starts on, the
 * plugins it registers and the WebView settings it applies. It then checks how the WebViewClient
 * routes navigations and how the DownloadListener hands portal downloads to DownloadManager. Each
 * test builds a fresh Page and inspects the WebView through its Robolectric shadow.
 */
package com.obveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsThePortalWithThePluginsAndSafeSettings() throws Exception {
    Page page = new Page();
    assertEquals("https://portal.example/app/", shadowOf(page.webView).getLastLoadedUrl());
    // Each plugin that the other tests call must be registered on the bridge; the plugin name is
    // the assertion message, so a failure names the missing one.
    for (String plugin : new String[] {"AppFiles", "FieldCapture", "VideoPreview", "OfficialReports"}) {
      assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
    }
    assertEquals(0xFF0B5394, shadowOf(page.webView).getBackgroundColor());
    assertFalse(page.webView.getSettings().getAllowFileAccess());
    assertFalse(page.webView.getSettings().getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.getSettings().getMixedContentMode());
  }

  @Test
  public void portalLinksStayOtherHttpsLinksOpenACustomTabAndOthersAreBlocked() throws Exception {
    Page page = new Page();
    WebViewClient client = shadowOf(page.webView).getWebViewClient();
    // Returning false keeps a portal page inside the WebView, and no activity is started for it.
    assertFalse(client.shouldOverrideUrlLoading(page.webView, Page.request("https://portal.example/app/orders.php")));
    assertNull(shadowOf(page.activity).getNextStartedActivity());

    // Another HTTPS host is taken away from the WebView and opened as a Custom Tab; the session
    // extra is what marks the intent as one.
    assertTrue(client.shouldOverrideUrlLoading(page.webView, Page.request("https://news.example/item")));
    Intent tab = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Uri.parse("https://news.example/item"), tab.getData());
    assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

    // Plain HTTP is overridden and opens nothing, even to the portal host, so the navigation is
    // blocked.
    assertTrue(client.shouldOverrideUrlLoading(page.webView, Page.request("http://portal.example/app/")));
    assertNull(shadowOf(page.activity).getNextStartedActivity());
  }

  @Test
  public void portalDownloadsAreQueuedWithTheSessionAndOthersIgnored() throws Exception {
    Page page = new Page();
    CookieManager.getInstance().setCookie("https://portal.example/", "session=abc");
    ShadowDownloadManager downloads = shadowOf((DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    // A download from another host is dropped without a request being queued.
    shadowOf(page.webView).getDownloadListener().onDownloadStart("https://files.example/app/a.pdf", "UA", null, "application/pdf", 10);
    assertEquals(0, downloads.getRequestCount());

    // The quoted filename from Content-Disposition, space included, becomes the file name in the
    // public Downloads folder.
    shadowOf(page.webView).getDownloadListener().onDownloadStart("https://portal.example/app/file.php?id=4",
        "UA", "attachment; filename=\"Acta 4.pdf\"", "application/pdf", 10);
    assertEquals(1, downloads.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
    // The portal's cookie and the page's user agent are copied onto the request, so the download
    // runs in the same session.
    assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
    assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "UA")));
    assertEquals("application/pdf", request.getMimeType());
    assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/Acta 4.pdf"));
  }
}
