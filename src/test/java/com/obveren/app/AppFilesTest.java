/*
 * Exercises the AppFiles plugin through Page: each test posts shareAsset, cancelShare or
 * exportJson as the page's JavaScript would, then checks either the rejection message or the
 * chooser the plugin started and the bytes behind its content URI. Before each test a Portal stub
 * is opened with a session value, and the same value is set as the portal's cookie in the
 * CookieManager; the stub is closed after the test. Tests write the files the plugin should fetch
 * to the paths portal.file returns. Within the last test the order of steps matters: the cookie is
 * removed, and then the WebView navigates away.
 */
package com.obveren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.obveren.stubs.Portal;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFilesTest {
  private Portal portal;
  private Page page;

  @Before
  public void open() throws Exception {
    // The stub and the cookie store get the same session value, which the error test later breaks
    // by clearing all cookies.
    portal = new Portal("PHPSESSID=s1");
    page = new Page();
    CookieManager.getInstance().setCookie("https://portal.example/app/", "PHPSESSID=s1");
  }

  @After
  public void close() {
    portal.close();
  }

  /**
   * Every share asks for the filename Acta/3.pdf, so one test can check that the slash does not
   * survive into the shared file's name.
   */
  private static JSONObject share(String source, int id, String requestId) throws Exception {
    return new JSONObject().put("source", source).put("id", id).put("requestId", requestId).put("filename", "Acta/3.pdf");
  }

  /** Reads back what the chooser's target would get through the FileProvider URI. */
  private byte[] shared(Intent chooser, String type) throws Exception {
    // Unwraps the chooser: the inner intent sits in EXTRA_INTENT and its stream in EXTRA_STREAM.
    // Reading that URI through the activity's ContentResolver shows that the provider serves the
    // copy the plugin made.
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(type, send.getType());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.obveren.app.fileprovider", uri.getAuthority());
    try (InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  @Test
  public void sharedPortalFileReachesTheChooserUnderItsSafeName() throws Exception {
    byte[] pdf = "%PDF-1.4 acta 3".getBytes(StandardCharsets.US_ASCII);
    // The bytes go where the stub serves document 3, so the shared copy can be compared byte for
    // byte.
    Files.write(portal.file("document", 3, "pdf").toPath(), pdf);
    assertTrue(page.call("AppFiles", "shareAsset", share("document", 3, "r1")).getJSObject("data").getBoolean("prepared"));
    Intent chooser = shadowOf(page.activity).getNextStartedActivity();
    assertArrayEquals(pdf, shared(chooser, "application/pdf"));
    Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    // The slash in Acta/3.pdf becomes an underscore, so the file name is Acta_3.pdf.
    assertEquals("Acta_3.pdf", uri.getLastPathSegment());
  }

  @Test
  public void cancelShareEndsARunningShareAndItsIdIsBusyUntilThen() throws Exception {
    // The named pipe keeps the fetch of media 9 from finishing until answerAfterWriting writes to
    // it, so the share is still running when the duplicate and the cancel arrive.
    File pipe = Page.pipe(portal.file("media", 9, "pdf"));
    String call = page.post("AppFiles", "shareAsset", share("media", 9, "r2"));
    // A second share with the same requestId r2 is refused while the first is still running.
    assertEquals("Este archivo ya se está preparando.", Page.error(page.call("AppFiles", "shareAsset", share("media", 9, "r2"))));
    // The cancel call itself resolves; the running share is then rejected with its own
    // cancellation message once the pipe is written.
    assertEquals("resolved", Page.error(page.call("AppFiles", "cancelShare", new JSONObject().put("requestId", "r2"))));
    assertEquals("Se canceló la preparación.", Page.error(page.answerAfterWriting(pipe, call)));
  }

  @Test
  public void exportJsonWritesThePagesJsonAndOpensTheChooser() throws Exception {
    String json = "{\"obra\":\"Ñandutí\",\"items\":[1,2]}";
    assertTrue(page.call("AppFiles", "exportJson", new JSONObject().put("content", json).put("filename", "mi reporte"))
        .getJSObject("data").getBoolean("prepared"));
    // The name "mi reporte" is stored as mi_reporte.json in the exports folder under the cache
    // directory: the space becomes an underscore and the .json suffix is added.
    File export = new File(page.activity.getCacheDir(), "obveren_exports/mi_reporte.json");
    assertEquals(json, new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));
    assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), shared(shadowOf(page.activity).getNextStartedActivity(), "application/json"));
  }

  @Test
  public void sharesAndExportsReportTheirErrors() throws Exception {
    // Document 5 is served as an HTML page, which the share refuses with the
    // check-connection-or-download message.
    Files.write(portal.file("document", 5, "html").toPath(), "<html>login</html>".getBytes(StandardCharsets.UTF_8));
    // Extends the file to one byte over 25 MiB, that is 26214401 bytes, without writing its
    // content, which is enough to exceed the size limit.
    try (RandomAccessFile big = new RandomAccessFile(portal.file("document", 6, "pdf"), "rw")) {
      big.setLength(25 * 1024 * 1024 + 1);
    }
    assertEquals("No se pudo preparar el archivo. Revisá la conexión o descargalo.", Page.error(page.call("AppFiles", "shareAsset", share("document", 5, "r3"))));
    assertEquals("El archivo supera 25 MB. Podés descargarlo para compartirlo.", Page.error(page.call("AppFiles", "shareAsset", share("document", 6, "r4"))));
    // photo is not an accepted source, so the asset cannot be identified.
    assertEquals("No se pudo identificar el archivo.", Page.error(page.call("AppFiles", "shareAsset", share("photo", 5, "r5"))));
    assertEquals("El original es demasiado grande.", Page.error(page.call("AppFiles", "exportJson", new JSONObject())));
    // With the cookies gone, the same document 5 now gets the sign-in message instead of the
    // preparation error, so the session is checked before the content.
    CookieManager.getInstance().removeAllCookies(null);
    assertEquals("Ingresá nuevamente para compartir este archivo.", Page.error(page.call("AppFiles", "shareAsset", share("document", 5, "r6"))));

    // Once the WebView shows another origin, both calls are refused whatever their options are.
    page.webView.loadUrl("https://evil.example/app/");
    assertEquals("Compartir solo está disponible dentro de Obveren.", Page.error(page.call("AppFiles", "shareAsset", share("document", 5, "r7"))));
    assertEquals("La exportación solo está disponible dentro de la aplicación.", Page.error(page.call("AppFiles", "exportJson", new JSONObject().put("content", "{}"))));
  }
}
