/*
 * Drives the FieldCapture plugin's image picker, camera capture and location calls through Page,
 * and plays the system's side with Robolectric shadows. Activity results stand in for the picker,
 * the camera app and the permission dialog, a shadow ContentResolver serves picked and captured
 * content, and ShadowLocationManager delivers fixes. Each test builds its own Page and then runs
 * in the same order: post a call, wait for the started intent or the registered listener, feed the
 * result, then read the answer. Only one picker or camera can be open at a time, so each test ends
 * every open call before it starts the next. Native graphics mode lets the picked PNG really be
 * decoded and resized.
 */
package com.obveren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldCaptureTest {
  /**
   * A content URI, as the system picker returns; the second test shows that a file URI is refused.
   */
  private static final Uri PICKED = Uri.parse("content://gallery.example/images/7");

  /** Plays the system picker: it hands back a content URI that serves the stream and its name. */
  private static void pick(Page page, ShadowActivity.IntentForResult picker, InputStream image) {
    // The stream and a one-row cursor are registered on the same URI: the stream gives the bytes
    // and the cursor gives the display name. getString answers every column with the same name, so
    // it does not matter which column the plugin asks for.
    shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(PICKED, () -> image);
    shadowOf(page.activity.getContentResolver()).setCursor(PICKED, new BaseCursor() {
      @Override public boolean moveToFirst() { return true; }
      @Override public String getString(int column) { return "Obra norte.png"; }
      @Override public void close() { }
    });
    // Delivering RESULT_OK with the URI to the picker's own intent completes the pending pickImage
    // call.
    shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
  }

  @Test
  public void pickedImageComesBackAsAShrunkJpegNamedAfterTheFile() throws Exception {
    Page page = new Page();
    String call = page.post("FieldCapture", "pickImage", new JSONObject());
    ShadowActivity.IntentForResult picker = page.started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    // A 2400x1600 image of one colour; the answer is expected at 1200x800, half of each side, so
    // the aspect ratio is kept.
    Bitmap photo = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.rgb(200, 30, 40));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.PNG, 100, png);
    pick(page, picker, new ByteArrayInputStream(png.toByteArray()));

    JSObject data = page.answer(call).getJSObject("data");
    // The base name is kept and the extension becomes .jpg, matching the JPEG data URL.
    assertEquals("Obra norte.jpg", data.getString("name"));
    String url = data.getString("data");
    assertTrue(url.startsWith("data:image/jpeg;base64,"));
    // 23 is the length of the prefix data:image/jpeg;base64, which is checked just above.
    byte[] jpeg = Base64.decode(url.substring(23), Base64.DEFAULT);
    Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(1200, result.getWidth());
    assertEquals(800, result.getHeight());
    // A tolerance of 6 per channel leaves room for JPEG loss on a flat colour.
    assertEquals(200, Color.red(result.getPixel(600, 400)), 6);
    assertEquals(30, Color.green(result.getPixel(600, 400)), 6);
  }

  @Test
  public void cancelledPickerOtherUrisAndCancelPickImageEndThePick() throws Exception {
    Page page = new Page();
    String call = page.post("FieldCapture", "pickImage", new JSONObject());
    // A cancelled picker resolves with cancelled true instead of rejecting the call.
    shadowOf(page.activity).receiveResult(page.started().intent, Activity.RESULT_CANCELED, null);
    assertTrue(page.answer(call).getJSObject("data").getBoolean("cancelled"));
    call = page.post("FieldCapture", "pickImage", new JSONObject());
    // A picked file URI is rejected with the message asking the user to choose from the phone's
    // picker.
    shadowOf(page.activity).receiveResult(page.started().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
    assertEquals("Elegí una imagen desde el selector del teléfono.", Page.error(page.answer(call)));

    call = page.post("FieldCapture", "pickImage", new JSONObject());
    // The gate blocks the first read, so the plugin is still reading when cancelPickImage arrives.
    // After the gate opens the stream never ends, so the call can only finish through the cancel.
    CountDownLatch gate = new CountDownLatch(1);
    pick(page, page.started(), new InputStream() {
      @Override public int read() throws IOException {
        try { gate.await(); } catch (InterruptedException e) { throw new IOException(e); }
        return 0;
      }
    });
    // The cancel call resolves at once, while the pick's own call is still pending.
    assertEquals("resolved", Page.error(page.call("FieldCapture", "cancelPickImage", new JSONObject())));
    gate.countDown();
    // The pick ends as a rejection whose message says the earlier images are kept.
    assertEquals("Selección cancelada. Tus imágenes anteriores se conservan.", Page.error(page.answer(call)));
  }

  @Test
  public void photoFromTheCameraAppComesBackAsItsBytes() throws Exception {
    Page page = new Page();
    // With CAMERA already granted, no permission dialog opens, so the next started activity is the
    // camera app.
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    String call = page.post("FieldCapture", "captureMedia", new JSONObject().put("kind", "photo"));
    Intent camera = page.started().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // Seven bytes with JPEG start and end markers; the base64 comparison below shows the bytes
    // come back unchanged.
    byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    // Plays the camera app by writing to the EXTRA_OUTPUT URI the plugin put on its intent.
    try (OutputStream out = page.activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      out.write(photo);
    }
    shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, null);
    JSObject data = page.answer(call).getJSObject("data");
    assertEquals("image/jpeg", data.getString("mime"));
    // The name is Foto_ followed by digits and .jpg; the digits themselves are not checked.
    assertTrue(data.getString("name").matches("Foto_\\d+\\.jpg"));
    assertEquals("data:image/jpeg;base64," + Base64.encodeToString(photo, Base64.NO_WRAP), data.getString("data"));
  }

  @Test
  public void cameraChecksItsKindPermissionBusySizeAndCancel() throws Exception {
    Page page = new Page();
    // Only photo and video are accepted; audio is refused without any permission dialog, since
    // none is answered before this call's result.
    assertEquals("Tipo de captura no válido.", Page.error(page.call("FieldCapture", "captureMedia", new JSONObject().put("kind", "audio"))));
    String call = page.post("FieldCapture", "captureMedia", new JSONObject().put("kind", "video"));
    // Without a grant the plugin opens the permission dialog, and denying every requested name
    // rejects the capture.
    page.answerPermissions(PackageManager.PERMISSION_DENIED);
    assertEquals("Permití la cámara para tomar una foto o grabar video.", Page.error(page.answer(call)));

    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    call = page.post("FieldCapture", "captureMedia", new JSONObject().put("kind", "video"));
    Intent camera = page.started().intent;
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
    // While the camera is open, both another capture and a pick are refused, each with its own
    // message.
    assertEquals("La cámara ya está abierta.", Page.error(page.call("FieldCapture", "captureMedia", new JSONObject().put("kind", "photo"))));
    assertEquals("Terminá la selección o captura anterior antes de abrir otra.", Page.error(page.call("FieldCapture", "pickImage", new JSONObject())));
    shadowOf(page.activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
    assertTrue(page.answer(call).getJSObject("data").getBoolean("cancelled"));

    call = page.post("FieldCapture", "captureMedia", new JSONObject().put("kind", "video"));
    camera = page.started().intent;
    try (OutputStream out = page.activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      // One byte over 4 MiB, that is 4194305 bytes, makes the recorded video too big to return.
      out.write(new byte[4 * 1024 * 1024 + 1]);
    }
    shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, null);
    assertEquals("El video supera el tamaño permitido. Grabá un clip más breve con calidad reducida.", Page.error(page.answer(call)));
  }

  @Test
  public void locationResolvesAFixAndEndsOnCancelNoAccuracyOrTimeout() throws Exception {
    Page page = new Page();
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager locations = shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
    // With both GPS and network off, the call fails at once, before any listener is registered.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertEquals("Activá la ubicación del teléfono y volvé a intentar.", Page.error(page.call("FieldCapture", "currentLocation", new JSONObject())));
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

    String call = page.post("FieldCapture", "currentLocation", new JSONObject());
    // Waits until the plugin has registered its listener, because a fix simulated earlier would
    // reach no one.
    Page.until(() -> !locations.getLocationUpdateListeners().isEmpty());
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(-25.2637);
    fix.setLongitude(-57.5759);
    fix.setAccuracy(8f);
    // The fix's time comes back as timestamp, and all four values are compared as doubles with a
    // tolerance of 1e-9.
    fix.setTime(1_700_000_000_000L);
    locations.simulateLocation(fix);
    JSObject data = page.answer(call).getJSObject("data");
    assertArrayEquals(new double[] {-25.2637, -57.5759, 8, 1_700_000_000_000d},
        new double[] {data.getDouble("latitude"), data.getDouble("longitude"), data.getDouble("accuracy"), data.getLong("timestamp")}, 1e-9);

    call = page.post("FieldCapture", "currentLocation", new JSONObject());
    Page.until(() -> !locations.getLocationUpdateListeners().isEmpty());
    assertEquals("resolved", Page.error(page.call("FieldCapture", "cancelLocation", new JSONObject())));
    assertEquals("Se canceló la búsqueda de ubicación.", Page.error(page.answer(call)));
    // Cancelling also unregisters the listener.
    assertTrue(locations.getLocationUpdateListeners().isEmpty());

    call = page.post("FieldCapture", "currentLocation", new JSONObject());
    Page.until(() -> !locations.getLocationUpdateListeners().isEmpty());
    // A Location with no accuracy set is refused instead of being returned.
    locations.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
    assertEquals("No se pudo medir la precisión del punto. Volvé a intentar.", Page.error(page.answer(call)));
    call = page.post("FieldCapture", "currentLocation", new JSONObject());
    Page.until(() -> !locations.getLocationUpdateListeners().isEmpty());
    // 25 seconds of looper time with no fix ends the call with the no-recent-location message.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    assertEquals("No se obtuvo una ubicación reciente. Probá en un lugar con mejor señal.", Page.error(page.answer(call)));
  }

  @Test
  public void locationPermissionDeniedAndPagesOffThePortalAreRefused() throws Exception {
    Page page = new Page();
    String call = page.post("FieldCapture", "currentLocation", new JSONObject());
    // No grant was set in this test, so the call opens the permission dialog, and denying it
    // rejects the call.
    page.answerPermissions(PackageManager.PERMISSION_DENIED);
    assertEquals("Permití la ubicación mientras usás la aplicación.", Page.error(page.answer(call)));

    // A host that merely starts with the portal's host name is another origin, and all three
    // actions are refused.
    page.webView.loadUrl("https://portal.example.evil.example/app/");
    assertEquals("Abrí esta función desde Obveren.", Page.error(page.call("FieldCapture", "pickImage", new JSONObject())));
    assertEquals("Abrí esta función desde Obveren.", Page.error(page.call("FieldCapture", "captureMedia", new JSONObject().put("kind", "photo"))));
    assertEquals("Abrí la ubicación desde Obveren.", Page.error(page.call("FieldCapture", "currentLocation", new JSONObject())));
  }
}
