/*
 * Loads one report page in an offscreen WebView, waits until the page reports itself ready, then
 * opens the system print dialog. All state is touched only on the main thread, through the UI
 * thread, WebView callbacks and a main-looper handler. printReport validates and loads the page,
 * onPageFinished starts the ready poll, and the poll prints, resolves the call and starts watch.
 * watch polls the print job until it ends and then calls release. A failure before printing goes
 * through fail, and release's clearing of report lets the next printReport run.
 */
package com.obveren.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;

@CapacitorPlugin(name = "OfficialReports")
public class OfficialReportsPlugin extends Plugin {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView report;
    private PluginCall pending;
    private PrintJob job;
    private long deadline;
    private boolean printing;

    private boolean allowed(Uri uri) {
        // The path must match exactly, with no user info and the default port. type must be one of
        // four values, id must be 1 to 12 digits without a leading zero, and revision must be 64
        // lowercase hex characters. A missing parameter becomes the string "null" and fails its
        // pattern, and id=0 or id=012 is rejected.
        return "https".equals(uri.getScheme())
                && "portal.example".equalsIgnoreCase(uri.getHost())
                && "/app/document-report.php".equals(uri.getPath())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && Arrays.asList("request", "order", "certificate", "payment").contains(uri.getQueryParameter("type"))
                && String.valueOf(uri.getQueryParameter("id")).matches("[1-9][0-9]{0,11}")
                && String.valueOf(uri.getQueryParameter("revision")).matches("[a-f0-9]{64}");
    }

    private void release() {
        // Clears the pending timeout, ready-poll and watch callbacks together.
        handler.removeCallbacksAndMessages(null);
        if (report != null) {
            report.stopLoading();
            report.destroy();
            // A null report is what lets the next printReport proceed.
            report = null;
        }
        pending = null;
        printing = false;
        job = null;
    }

    private void fail(String message) {
        // Captured before release clears pending.
        PluginCall call = pending;
        release();
        // Once printing has begun, pending is already null, so later failures reach nothing on the
        // JavaScript side.
        if (call != null) call.reject(message);
    }

    @PluginMethod
    public void printReport(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // String.valueOf turns a null URL into "null", which then fails the scheme check.
            Uri current = Uri.parse(String.valueOf(getBridge().getWebView().getUrl()));
            Uri source = Uri.parse(call.getString("url", ""));
            if (!"https".equals(current.getScheme()) || !"portal.example".equalsIgnoreCase(current.getHost()) || current.getPath() == null || !current.getPath().startsWith("/app/") || !allowed(source)) {
                call.reject("Abrí un reporte oficial desde Obveren.");
                return;
            }
            // Only one report at a time; report stays set until the print job ends or a failure
            // releases it.
            if (report != null) {
                call.reject("Terminá la impresión anterior antes de abrir otra.");
                return;
            }
            pending = call;
            deadline = System.currentTimeMillis() + 25000L;
            report = new WebView(getActivity());
            report.getSettings().setJavaScriptEnabled(true);
            report.getSettings().setAllowFileAccess(false);
            report.getSettings().setAllowContentAccess(false);
            report.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            report.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true blocks navigation to any URL that fails allowed, so the view
                    // stays on report pages.
                    return !allowed(request.getUrl());
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                    // Only main-frame errors fail the call; subresource errors are ignored.
                    if (request.isForMainFrame()) fail("El documento no está disponible o cambió. Volvé a abrirlo antes de imprimir.");
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) fail("No se pudo cargar el documento. Revisá la conexión.");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Ignores callbacks from a released view (report is null or replaced) and any
                    // that arrive after printing started.
                    if (report != view || printing) return;
                    // The URL that actually finished loading must also pass allowed, not only the
                    // one requested.
                    if (!allowed(Uri.parse(url))) {
                        fail("Volvé a ingresar y abrí nuevamente el documento.");
                        return;
                    }
                    ready(source, call.getString("name", "Documento.pdf"));
                }
            });
            handler.postDelayed(() -> {
                // The timeout acts only if printing has not started and the call is still waiting.
                if (!printing && pending != null) fail("El documento tardó demasiado. Revisá la conexión y reintentá.");
            }, 25000L);
            report.loadUrl(source.toString());
        });
    }

    // Polls the page until it reports itself ready, then opens the system print dialog.
    private void ready(Uri source, String fileName) {
        if (report == null || printing) return;
        // True only when the marker element exists, every image has loaded with a nonzero width,
        // and fonts are loaded or the fonts API is absent. evaluateJavascript returns JSON, so
        // success is the string "true".
        report.evaluateJavascript("Boolean(document.querySelector('[data-obveren-report-ready]')) && Array.from(document.images).every(i=>i.complete&&i.naturalWidth>0) && (!document.fonts||document.fonts.status==='loaded')", result -> {
            if (report == null || printing) return;
            if (!"true".equals(result)) {
                // Polls every 250 ms until the deadline, which is at most about 100 attempts in 25
                // s.
                if (System.currentTimeMillis() < deadline) handler.postDelayed(() -> ready(source, fileName), 250);
                else fail("No se pudo preparar el documento completo para imprimir.");
                return;
            }
            try {
                PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                if (manager == null) throw new IllegalStateException();
                // Set before printing so the timeout, later onPageFinished calls and stray polls
                // all stop.
                printing = true;
                PrintAttributes.MediaSize size = PrintAttributes.MediaSize.ISO_A4;
                // Certificates print on landscape A4; the other types use portrait A4.
                if ("certificate".equals(source.getQueryParameter("type"))) size = size.asLandscape();
                PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(size).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
                String name = fileName.replaceAll("[\\\\/\\p{Cntrl}]", "_");
                job = manager.print(name, report.createPrintDocumentAdapter(name), attributes);
                PluginCall call = pending;
                pending = null;
                // The call resolves once the dialog opens, not when printing finishes.
                if (call != null) call.resolve(new JSObject().put("opened", true));
                // release, which destroys the WebView, is deferred until the print job reaches a
                // final state.
                watch();
            } catch (Exception ignored) {
                fail("No se pudo abrir la impresión del teléfono.");
            }
        });
    }

    private void watch() {
        handler.postDelayed(() -> {
            PrintJob current = job;
            // A null job means release already ran, which ends the loop.
            if (current == null) return;
            // Checked once a second; a completed, cancelled or failed job ends the session.
            if (current.isCompleted() || current.isCancelled() || current.isFailed()) release();
            else watch();
        }, 1000L);
    }

    @Override
    protected void handleOnDestroy() {
        PrintJob previous = job;
        // An unfinished print job is cancelled before the WebView it prints from is destroyed.
        if (previous != null && !previous.isCompleted()) previous.cancel();
        release();
        super.handleOnDestroy();
    }
}
