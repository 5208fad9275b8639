/*
 * Lets the tests act as the page's JavaScript. The constructor resets static state and builds
 * MainActivity, post sends a plugin message through the bridge's androidBridge interface, and
 * answer runs the main looper until a fromNative script carrying that callbackId has been
 * evaluated. The Scripts shadow records every evaluated script and the last WebView that loaded a
 * URL. Both are static, so every Page clears them first. until and started let a test thread wait
 * while plugin work on other threads posts back to the main looper. Both waits give up after 20
 * seconds.
 */
package com.obveren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the portal page: starts MainActivity, posts plugin calls to Capacitor's message handler as
 * the page's JavaScript does, and reads back the answers the bridge sends to
 * window.Capacitor.fromNative.
 */
final class Page {
  /**
   * Shared by all Pages, so callbackIds never repeat in a run, and an answer left from an earlier
   * call cannot match a new one.
   */
  private static final AtomicInteger ids = new AtomicInteger();
  final MainActivity activity;
  final WebView webView;

  Page() throws Exception {
    // These lists and fields are static and outlive a test, so they are cleared before the
    // activity starts evaluating scripts.
    Scripts.run.clear();
    Scripts.loaded = null;
    // FileProvider keeps its roots statically, and each test has another cache folder.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // setup takes the activity through to resumed, after which the bridge's WebView has loaded the
    // portal URL that MainActivityTest checks.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts the call and returns its callbackId. */
  String post(String plugin, String method, JSONObject options) throws Exception {
    // ids starts at 0, so the first callbackId is "1".
    String id = String.valueOf(ids.incrementAndGet());
    // type, callbackId, pluginId, methodName and options make up the message the bridge receives
    // from the page.
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method).put("options", options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  JSObject call(String plugin, String method, JSONObject options) throws Exception {
    return answer(post(plugin, method, options));
  }

  /** Runs the main looper until the page has the answer to the call, and returns it. */
  JSObject answer(String id) throws Exception {
    // Each pass idles the main looper so posted plugin work and bridge answers run, then scans
    // every recorded script; the 5 ms sleep gives plugin threads time between passes.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : Scripts.run) {
        if (!script.startsWith("window.Capacitor.fromNative(")) continue;
        // 28 is the length of window.Capacitor.fromNative( and the final character is the closing
        // parenthesis, so the JSON argument is what remains.
        JSObject answer = new JSObject(script.substring(28, script.length() - 1));
        // Answers to other calls are skipped, so calls that overlap each find their own.
        if (id.equals(answer.getString("callbackId"))) return answer;
      }
    }
    throw new AssertionError("no answer to call " + id);
  }

  /** Runs the main looper until the condition holds, as the plugins' other threads go on. */
  static void until(BooleanSupplier condition) throws Exception {
    // The condition is tested before each idle, so one that already holds returns without running
    // the looper.
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(5)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The next activity a plugin started for a result: a picker, the camera app. */
  ShadowActivity.IntentForResult started() throws Exception {
    // peek leaves the intent queued, so the get below returns the same one.
    until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /** Answers the permission dialog that a plugin opened. */
  void answerPermissions(int result) throws Exception {
    Intent dialog = started().intent;
    // Every requested permission gets the same result, however many the plugin asked for.
    String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    Arrays.fill(results, result);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** Makes a portal file a named pipe: the portal answers once it is opened, so a download runs. */
  static File pipe(File file) throws Exception {
    // Needs the mkfifo command on the machine that runs the tests, and fails the test if it exits
    // with an error.
    if (new ProcessBuilder("mkfifo", file.getPath()).start().waitFor() != 0) throw new AssertionError("mkfifo");
    return file;
  }

  /**
   * Writes the pipe, then waits for the answer to the call that downloads it. Opened read-write, the
   * pipe does not wait for the portal to open it; what the portal reads reaches a download that was
   * cancelled before it connected.
   */
  JSObject answerAfterWriting(File pipe, String id) throws Exception {
    try (RandomAccessFile portalFile = new RandomAccessFile(pipe, "rw")) {
      portalFile.write(new byte[60000]);
      return answer(id);
    }
  }

  /** The message of a rejected call, or "resolved". */
  static String error(JSObject answer) throws Exception {
    // A rejection carries its text in error.message; a success maps to the fixed word resolved, so
    // tests compare both with assertEquals.
    return answer.getBoolean("success") ? "resolved" : answer.getJSONObject("error").getString("message");
  }

  /** A main-frame request for url, as the WebView hands it to its client. */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * Keeps every script the bridge evaluates, where Robolectric keeps only the last, and checks the
   * thread of getUrl as Android does.
   */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    /**
     * CopyOnWriteArrayList lets answer iterate the scripts while other threads add more.
     */
    static final List<String> run = new CopyOnWriteArrayList<>();
    /** The last WebView that loaded a page: the bridge's, or a plugin's offscreen one. */
    static WebView loaded;
    @RealObject private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
      // Set for every WebView, so it points to whichever one loaded last, whether the bridge's or
      // a plugin's.
      loaded = view;
      super.loadUrl(url);
    }

    /** As on Android, a WebView method called off the UI thread throws. */
    @Implementation
    @Override
    protected String getUrl() {
      if (Looper.myLooper() != Looper.getMainLooper()) throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
      return super.getUrl();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Recorded before the call is passed on, so every script is kept in order.
      run.add(script);
      super.evaluateJavascript(script, callback);
    }
  }
}
