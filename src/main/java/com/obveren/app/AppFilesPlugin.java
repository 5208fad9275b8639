/*
 * Downloads a portal file in the background and hands it to the Android share sheet, and writes
 * JSON text from the page to a cache file offered through a chooser. shareAsset runs on the UI
 * thread, where it reads the WebView URL, cookie and user agent. It registers a ShareJob under the
 * caller's requestId and queues prepareShare on a single worker thread. cancelShare and
 * handleOnDestroy set the job's cancelled flag and disconnect its connection, and prepareShare
 * checks that flag between steps. Every finished or failed job is removed from the map, so the
 * same requestId can be used again.
 */
package com.obveren.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "AppFiles")
public class AppFilesPlugin extends Plugin {
  /**
   * 25 × 1024 × 1024 = 26,214,400 bytes. The limit is checked against the declared Content-Length
   * and again against the bytes actually read, because getContentLength returns -1 when the header
   * is absent.
   */
  private static final int MAX_SHARE = 25 * 1024 * 1024;
  /**
   * One worker thread means share downloads run one at a time in submission order, so a second
   * request waits in the queue while the first downloads.
   */
  private final ExecutorService sharing = Executors.newSingleThreadExecutor();
  private final ConcurrentHashMap<String, ShareJob> jobs = new ConcurrentHashMap<>();

  @PluginMethod
  public void shareAsset(final PluginCall call) {
    // WebView methods such as getUrl must be called on the UI thread, so validation and setup
    // happen there before the work moves to the executor.
    getActivity().runOnUiThread(() -> {
      Uri current = Uri.parse(getBridge().getWebView().getUrl());
      if (!"https".equals(current.getScheme()) || !"portal.example".equalsIgnoreCase(current.getHost()) || current.getPath() == null || !current.getPath().startsWith("/app/")) {
        call.reject("Compartir solo está disponible dentro de Obveren.");
        return;
      }
      final String source = call.getString("source", "");
      final String requestId = call.getString("requestId", "");
      final int id = call.getInt("id", 0);
      if ((!source.equals("document") && !source.equals("media")) || id < 1 || !requestId.matches("[a-zA-Z0-9_-]{1,80}")) {
        call.reject("No se pudo identificar el archivo.");
        return;
      }
      final ShareJob job = new ShareJob();
      // A second call with an id whose job is still present is rejected and leaves the first job
      // untouched.
      if (jobs.putIfAbsent(requestId, job) != null) {
        call.reject("Este archivo ya se está preparando.");
        return;
      }
      final String url = "https://portal.example/app/file.php?source=" + source + "&id=" + id + "&download=1";
      // The cookie and user agent are captured here so the background request carries the
      // WebView's session.
      final String cookie = CookieManager.getInstance().getCookie(url);
      final String agent = getBridge().getWebView().getSettings().getUserAgentString();
      final String name = call.getString("filename", "Archivo de Obveren");
      // The call stays open; prepareShare resolves or rejects it later.
      sharing.execute(() -> prepareShare(call, requestId, job, url, cookie, name, agent));
    });
  }

  @PluginMethod
  public void cancelShare(PluginCall call) {
    // An unknown or missing requestId does nothing, and the call still resolves.
    ShareJob job = jobs.get(call.getString("requestId", ""));
    if (job != null) {
      job.cancelled = true;
      // The flag alone is seen only at prepareShare's checks; disconnecting also closes the
      // connection the worker may be waiting on.
      if (job.connection != null) job.connection.disconnect();
    }
    call.resolve();
  }

  /**
   * The IOException messages "AUTH", "SIZE" and "HTTP" select the user message; any other failure
   * gets the generic one.
   */
  private void prepareShare(PluginCall call, String requestId, ShareJob job, String url, String cookie, String name, String agent) {
    // Declared outside the try so the catch can delete a partial file and the finally can
    // disconnect.
    File file = null;
    HttpURLConnection connection = null;
    try {
      // A job cancelled before it starts throws with no message; the catch reports cancellation
      // because it tests job.cancelled first.
      if (job.cancelled) throw new IOException();
      connection = (HttpURLConnection) new URL(url).openConnection();
      // Published on the job so cancelShare and handleOnDestroy can disconnect it.
      job.connection = connection;
      // Redirects are not followed, so any 3xx response is not 200 and fails as "HTTP".
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(20000);
      // Requesting identity encoding makes the counted bytes the raw body that is written to the
      // file.
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      if (agent != null) connection.setRequestProperty("User-Agent", agent);
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) throw new IOException(code == HttpURLConnection.HTTP_UNAUTHORIZED ? "AUTH" : "HTTP");
      // A missing length (-1) passes this check; the read loop still enforces the limit.
      if (connection.getContentLength() > MAX_SHARE) throw new IOException("SIZE");
      String mime = connection.getContentType();
      if (mime == null) mime = "application/octet-stream";
      // Parameters are dropped, for example "application/pdf; charset=binary" becomes
      // "application/pdf".
      mime = mime.split(";")[0].trim();
      if (mime.equalsIgnoreCase("text/html")) throw new IOException("HTTP");

      File root = new File(getContext().getCacheDir(), "obveren_shares");
      if (!root.isDirectory() && !root.mkdirs()) throw new IOException();
      // Remove shared files and folders older than one day.
      long expiry = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
      // Cleanup runs on every share, before the new file is written.
      File[] old = root.listFiles();
      if (old != null) {
        for (File item : old) {
          if (item.isFile() && item.lastModified() < expiry) {
            item.delete();
          } else if (item.isDirectory() && item.getName().matches("[a-f0-9-]{36}") && item.lastModified() < expiry && item.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) {
            File[] children = item.listFiles();
            if (children != null) for (File child : children) if (child.isFile() && child.getCanonicalFile().getParentFile().equals(item.getCanonicalFile())) child.delete();
            File[] left = item.listFiles();
            if (left != null && left.length == 0) item.delete();
          }
        }
      }

      // Slashes, backslashes and control characters become underscores so the name stays one path
      // component; "a/b.pdf" becomes "a_b.pdf".
      String safe = name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
      if (safe.isEmpty()) safe = "Archivo de Obveren";
      // Truncation to 140 characters can cut off an extension.
      if (safe.length() > 140) safe = safe.substring(0, 140);
      // A random folder per share lets two shares with the same name coexist while keeping the
      // user's file name.
      File dir = new File(root, UUID.randomUUID().toString());
      if (!dir.mkdirs()) throw new IOException();
      file = new File(dir, safe);
      int total = 0;
      try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
          // Checked on each 64 KiB chunk so a cancel stops the download partway through.
          if (job.cancelled) throw new IOException();
          total += read;
          // The size limit is enforced even when Content-Length was missing or wrong.
          if (total > MAX_SHARE) throw new IOException("SIZE");
          out.write(buffer, 0, read);
        }
      }
      // An empty body fails, and so does a cancel that lands after the last read.
      if (total == 0 || job.cancelled) throw new IOException();

      File ready = file;
      // getUriForFile throws if the file is outside the paths configured for this authority, which
      // ends up in the catch below.
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", ready);
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(mime);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      // The ClipData carries the URI so the read-grant flag applies to the receiving app.
      intent.setClipData(ClipData.newRawUri("Archivo de Obveren", uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().runOnUiThread(() -> {
        try {
          // The download finished on the worker thread, so cancellation and activity state are
          // checked again before the chooser is shown.
          if (job.cancelled || getActivity().isFinishing() || getActivity().isDestroyed()) {
            ready.delete();
            call.reject("Se canceló la preparación.");
            return;
          }
          Intent chooser = Intent.createChooser(intent, "Compartir archivo de Obveren");
          chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getActivity().startActivity(chooser);
          call.resolve(new JSObject().put("prepared", true));
        } catch (Exception e) {
          ready.delete();
          call.reject("No se pudo abrir el selector para compartir.");
        } finally {
          // The job is removed on both success and failure, so the requestId is free again.
          jobs.remove(requestId);
        }
      });
    } catch (Exception e) {
      // The partial file is deleted, but its UUID folder stays until a later cleanup finds it
      // empty and older than a day.
      if (file != null) file.delete();
      jobs.remove(requestId);
      // Cancellation takes precedence over whatever exception ended the work.
      call.reject(job.cancelled ? "Se canceló la preparación." : ("SIZE".equals(e.getMessage()) ? "El archivo supera 25 MB. Podés descargarlo para compartirlo." : ("AUTH".equals(e.getMessage()) ? "Ingresá nuevamente para compartir este archivo." : "No se pudo preparar el archivo. Revisá la conexión o descargalo.")));
    } finally {
      // Runs on success too; the body is already copied to the file, and the UI-thread block does
      // not use the connection.
      if (connection != null) connection.disconnect();
    }
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts the worker and discards queued prepareShare tasks, which then never
    // run.
    for (ShareJob job : jobs.values()) {
      job.cancelled = true;
      if (job.connection != null) job.connection.disconnect();
    }
    sharing.shutdownNow();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void exportJson(final PluginCall call) {
    // The WebView URL is read on the UI thread, as in shareAsset, so the whole export runs there.
    getActivity().runOnUiThread(() -> {
      final String content = call.getString("content");
      final String requestedName = call.getString("filename", "obveren-original.json");
      Uri current = Uri.parse(getBridge().getWebView().getUrl());
      if (!"https".equals(current.getScheme()) || !"portal.example".equalsIgnoreCase(current.getHost()) || !current.getPath().startsWith("/app/")) {
        call.reject("La exportación solo está disponible dentro de la aplicación.");
        return;
      }
      // The limit counts Java chars, not bytes, so the UTF-8 output can be larger than 12,000,000
      // bytes.
      if (content == null || content.length() > 12_000_000) {
        call.reject("El original es demasiado grande.");
        return;
      }
      // Anything other than letters, digits, dot, underscore and hyphen becomes an underscore; "mi
      // archivo.json" becomes "mi_archivo.json".
      String safeName = requestedName.replaceAll("[^a-zA-Z0-9._-]", "_");
      if (safeName.length() > 120) safeName = safeName.substring(0, 120);
      // The extension is added after truncation, so names reach at most 125 characters; "report"
      // becomes "report.json".
      if (!safeName.endsWith(".json")) safeName += ".json";
      try {
        File directory = new File(getContext().getCacheDir(), "obveren_exports");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        // The name is fixed within one shared folder, so an export with the same name overwrites
        // the previous one.
        File file = new File(directory, safeName);
        try (FileOutputStream output = new FileOutputStream(file)) {
          output.write(content.getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This already runs on the UI thread, so the block executes immediately; its own catch
        // gives chooser failures a separate message.
        getActivity().runOnUiThread(() -> {
          try {
            getActivity().startActivity(Intent.createChooser(intent, "Guardar original de Obveren"));
            call.resolve(new JSObject().put("prepared", true));
          } catch (Exception e) {
            call.reject("No se pudo abrir la exportación.");
          }
        });
      } catch (Exception ignored) {
        call.reject("No se pudo preparar el archivo original.");
      }
    });
  }

  /**
   * Read and written from the UI thread, the worker and cancelShare's thread; volatile makes each
   * change visible across them.
   */
  private static class ShareJob {
    volatile boolean cancelled;
    volatile HttpURLConnection connection;
  }
}
