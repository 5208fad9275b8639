/*
 * Tests the OfficialReports plugin, which loads a report URL into an offscreen WebView and opens
 * the system print dialog once that page reports it is ready. The print helper posts printReport.
 * report waits for the Scripts shadow to record the WebView that loaded, and ready plays that page
 * finishing its load and its readiness check turning true. The print service is a
 * ShadowPrintManager whose jobs list records each print job. A new report is refused until the
 * previous job has ended.
 */
package com.obveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.obveren.stubs.ShadowPrintManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class OfficialReportsTest {
  /**
   * The revision is 64 lowercase hex characters, built as ab12 repeated 16 times; String.format
   * fills in the type.
   */
  private static final String REPORT = "https://portal.example/app/document-report.php?type=%s&id=15&revision=" + "ab12".repeat(16);
  private static final String UNTRUSTED = "Abrí un reporte oficial desde Obveren.";
  private Page page;
  private ShadowPrintManager printer;

  @Before
  public void open() throws Exception {
    page = new Page();
    printer = Shadow.extract(page.activity.getSystemService(Context.PRINT_SERVICE));
  }

  private String print(String url) throws Exception {
    // Cleared so that report waits for the WebView this call loads, not for one left from an
    // earlier call.
    Page.Scripts.loaded = null;
    return page.post("OfficialReports", "printReport", new JSONObject().put("url", url).put("name", "Reporte 15.pdf"));
  }

  /** The offscreen WebView the plugin loaded the report into. */
  private WebView report() throws Exception {
    Page.until(() -> Page.Scripts.loaded != null);
    return Page.Scripts.loaded;
  }

  /** Plays the report page: its load finishes, then its readiness script answers false, then true. */
  private WebView ready() throws Exception {
    WebView report = report();
    shadowOf(report).getWebViewClient().onPageFinished(report, shadowOf(report).getLastLoadedUrl());
    // The first readiness check answers false; after 250 ms of looper time the next one answers
    // true, so the plugin must check again before it prints.
    shadowOf(report).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    shadowOf(report).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    return report;
  }

  @Test
  public void reportsOpenThePrintDialogOnA4OneAfterTheOther() throws Exception {
    String call = print(String.format(REPORT, "certificate"));
    WebView certificate = ready();
    assertTrue(page.answer(call).getJSObject("data").getBoolean("opened"));
    PrintJobInfo job = printer.jobs.get(0);
    assertEquals("Reporte 15.pdf", job.getLabel());
    // A certificate prints as landscape A4, while the order in the second job prints as portrait
    // A4.
    assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), job.getAttributes().getMediaSize());
    assertEquals(PrintAttributes.COLOR_MODE_COLOR, job.getAttributes().getColorMode());
    // While the first job is still open, a second printReport is refused.
    assertEquals("Terminá la impresión anterior antes de abrir otra.", Page.error(page.answer(print(String.format(REPORT, "order")))));

    // Completing the job and running the looper for a second lets the plugin destroy the offscreen
    // WebView and accept the next report.
    job.setState(PrintJobInfo.STATE_COMPLETED);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(shadowOf(certificate).wasDestroyCalled());
    call = print(String.format(REPORT, "order"));
    ready();
    assertTrue(page.answer(call).getJSObject("data").getBoolean("opened"));
    assertEquals(PrintAttributes.MediaSize.ISO_A4, printer.jobs.get(1).getAttributes().getMediaSize());
  }

  @Test
  public void untrustedReportsHttpErrorsAndTimeoutsAreRefused() throws Exception {
    // A path other than document-report.php is refused, even with the right query.
    assertEquals(UNTRUSTED, Page.error(page.answer(print("https://portal.example/app/other.php?type=order&id=15&revision=" + "ab12".repeat(16)))));
    // Upper-case hex in the revision is refused, so the check is case-sensitive.
    assertEquals(UNTRUSTED, Page.error(page.answer(print(String.format(REPORT, "order").replace("ab12", "AB12")))));

    String call = print(String.format(REPORT, "payment"));
    WebView report = report();
    // An HTTP 404 for the report rejects the call without a print job.
    shadowOf(report).getWebViewClient().onReceivedHttpError(report, Page.request(String.format(REPORT, "payment")),
        new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertEquals("El documento no está disponible o cambió. Volvé a abrirlo antes de imprimir.", Page.error(page.answer(call)));

    call = print(String.format(REPORT, "request"));
    report();
    // The page never finishes here, so 25 seconds of looper time runs out the wait.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    assertEquals("El documento tardó demasiado. Revisá la conexión y reintentá.", Page.error(page.answer(call)));
    // None of the refused or failed reports reached the print manager.
    assertTrue(printer.jobs.isEmpty());

    page.webView.loadUrl("https://evil.example/app/");
    assertEquals(UNTRUSTED, Page.error(page.answer(print(String.format(REPORT, "order")))));
  }
}
