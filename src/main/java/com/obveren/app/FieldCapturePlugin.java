/*
 * Exposes three device features to the web page: picking an image and re-encoding it as a small
 * JPEG data URL, capturing a photo or video through an external camera app and returning the file
 * as a data URL, and a single location fix with a timeout. Each public entry point first checks
 * the WebView's current URL on the UI thread. Image picking and camera capture share cameraBusy,
 * so only one of them runs at a time; it is set before an activity is launched and cleared by the
 * callbacks and failure paths. Image decoding runs on a single worker thread that cancelPickImage
 * and handleOnDestroy can stop through pickCancelled and pickingStream, while location state is
 * torn down through clearLocation.
 */
package com.obveren.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The aliases "camera" and "location" are the keys used by getPermissionState and
 * requestPermissionForAlias below; the location alias groups coarse and fine, so one request asks
 * for both.
 */
@CapacitorPlugin(
    name = "FieldCapture",
    permissions = {
        @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera"),
        @Permission(
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            },
            alias = "location"
        )
    }
)
public class FieldCapturePlugin extends Plugin {
    // Shared by pickImage and captureMedia. The worker thread never writes it directly; it posts
    // the reset to the UI thread.
    private boolean cameraBusy = false;
    // Call waiting on the location permission dialog; locationPermission compares against it by
    // identity.
    private PluginCall pendingLocation;
    // Call waiting on a location fix; the listener and timeout compare against it, so callbacks
    // for a finished or cancelled call do nothing.
    private PluginCall locationCall;
    private LocationManager manager;
    private LocationListener listener;
    // The manager, listener and timeout are kept so clearLocation can unregister them.
    private Runnable timeout;
    // Runs the location timeout on the main thread, the same thread that receives location
    // updates, so the two never interleave.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // A single thread, so at most one image decode runs at a time.
    private final ExecutorService imagePicker = Executors.newSingleThreadExecutor();
    // Volatile because it is written from plugin calls and read inside the worker's copy loop.
    private volatile boolean pickCancelled = false;
    // Stream being copied right now; closing it from another thread makes the worker's blocked
    // read fail and end the copy.
    private volatile InputStream pickingStream;

    private boolean trusted() {
        String current = getBridge().getWebView().getUrl();
        if (current == null) return false;
        Uri uri = Uri.parse(current);
        return "https".equals(uri.getScheme())
            && "portal.example".equalsIgnoreCase(uri.getHost())
            && uri.getPath() != null
            && uri.getPath().startsWith("/app/");
    }

    @PluginMethod
    public void pickImage(PluginCall call) {
        // WebView methods such as getUrl must be called on the UI thread, and running here also
        // keeps every cameraBusy check and set on one thread.
        getActivity().runOnUiThread(() -> {
            if (!trusted()) {
                call.reject("Abrí esta función desde Obveren.");
                return;
            }
            if (cameraBusy) {
                call.reject("Terminá la selección o captura anterior antes de abrir otra.");
                return;
            }
            cameraBusy = true;
            // Clears a cancellation left over from an earlier pick so it cannot abort this one.
            pickCancelled = false;
            try {
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns content URIs that can be
                // opened as streams.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The result is delivered to imagePicked by name, so this string must match that
                // method.
                startActivityForResult(call, intent, "imagePicked");
            } catch (Exception error) {
                // Releases the flag so a failure to launch the picker does not block later picks
                // and captures.
                cameraBusy = false;
                call.reject("No se pudo abrir el selector de imágenes del teléfono.");
            }
        });
    }

    @ActivityCallback
    private void imagePicked(PluginCall call, ActivityResult result) {
        // A null call means the saved call could not be restored, so the only work left is to
        // release the flag.
        if (call == null) {
            cameraBusy = false;
            return;
        }
        // Backing out of the picker or returning no URI resolves with cancelled:true instead of
        // rejecting.
        if (result.getResultCode() != Activity.RESULT_OK
            || result.getData() == null
            || result.getData().getData() == null) {
            cameraBusy = false;
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        Uri uri = result.getData().getData();
        // Only content-scheme URIs are read; any other scheme is rejected before any I/O.
        if (!"content".equals(uri.getScheme())) {
            cameraBusy = false;
            call.reject("Elegí una imagen desde el selector del teléfono.");
            return;
        }
        // The heavy work runs off the UI thread: copy to a temp file under a 25 MB cap, probe the
        // dimensions, decode downscaled, redraw onto white, compress to 1 MiB or less, then build
        // the name.
        imagePicker.execute(() -> {
            Bitmap bitmap = null;
            Bitmap output = null;
            File source = null;
            try {
                // The temp file lives in the cache directory, and the finally block deletes it on
                // every outcome.
                source = File.createTempFile("obveren_image_", ".tmp", getContext().getCacheDir());
                try (
                    java.io.InputStream input = getContext().getContentResolver().openInputStream(uri);
                    java.io.FileOutputStream stream = new java.io.FileOutputStream(source)
                ) {
                    if (input == null) throw new java.io.IOException();
                    // Published so cancelPickImage can close it mid-read; the read then throws,
                    // and the catch reports a cancellation because pickCancelled is true.
                    pickingStream = input;
                    byte[] buffer = new byte[65536];
                    int read;
                    int total = 0;
                    while ((read = input.read(buffer)) != -1) {
                        // Cancellation is checked once per chunk of up to 64 KiB, including after
                        // an interrupt from shutdownNow.
                        if (pickCancelled || Thread.currentThread().isInterrupted()) throw new java.io.IOException("CANCELLED");
                        total += read;
                        // The cap is 25 × 1024 × 1024 = 26,214,400 bytes. It is checked before
                        // writing, so the temp file never exceeds it, and the "SIZE" message
                        // selects the size error text.
                        if (total > 25 * 1024 * 1024) throw new java.io.IOException("SIZE");
                        stream.write(buffer, 0, read);
                    }
                } finally {
                    // Cleared once the copy ends, so a later cancel does not try to close a stream
                    // that is already finished.
                    pickingStream = null;
                }

                // A bounds-only decode reads the header without allocating pixels; data that is
                // not an image leaves the dimensions below 1 and is rejected.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
                if (bounds.outWidth < 1
                    || bounds.outHeight < 1
                    || (long) bounds.outWidth * bounds.outHeight > 48_000_000L) {
                    throw new java.io.IOException("IMAGE");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and later, the image is downscaled at decode time so its longer
                    // edge is at most 1200 pixels.
                    bitmap = ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(source),
                        (decoder, info, decodedSource) -> {
                            int width = info.getSize().getWidth();
                            int height = info.getSize().getHeight();
                            // The scale never exceeds 1, so small images are not enlarged. For
                            // example, 4000×3000 gives a scale of 0.3 and a size of 1200×900, and
                            // Math.max keeps each side at least 1 pixel for extreme aspect ratios.
                            float scale = Math.min(1f, 1200f / Math.max(width, height));
                            // A software bitmap is required because the result is drawn onto a
                            // software Canvas below, where a hardware bitmap cannot be drawn.
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                            decoder.setTargetSize(
                                Math.max(1, Math.round(width * scale)),
                                Math.max(1, Math.round(height * scale))
                            );
                        }
                    );
                } else {
                    BitmapFactory.Options decode = new BitmapFactory.Options();
                    decode.inSampleSize = 1;
                    // The sample size doubles until both edges are 2400 or less, using integer
                    // division. For example, 6000×4000 tries 1 (6000), then 2 (3000), then stops
                    // at 4 (1500×1000); the final 1200 cap is applied later.
                    while (bounds.outWidth / decode.inSampleSize > 2400
                        || bounds.outHeight / decode.inSampleSize > 2400) {
                        decode.inSampleSize *= 2;
                    }
                    bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), decode);
                    // decodeFile returns null for data it cannot decode.
                    if (bitmap == null) throw new java.io.IOException("IMAGE");
                    // BitmapFactory ignores the EXIF orientation, so apply it here.
                    try {
                        ExifInterface exif = new ExifInterface(source.getAbsolutePath());
                        int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                        );
                        Matrix matrix = new Matrix();
                        // NORMAL and unlisted orientations leave the matrix as the identity, so no
                        // copy is made.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(-90);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                matrix.setScale(-1, 1);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                matrix.setScale(1, -1);
                                break;
                            // TRANSPOSE and TRANSVERSE combine a rotation with a horizontal
                            // mirror, applied in that order.
                            case ExifInterface.ORIENTATION_TRANSPOSE:
                                matrix.postRotate(90);
                                matrix.postScale(-1, 1);
                                break;
                            case ExifInterface.ORIENTATION_TRANSVERSE:
                                matrix.postRotate(-90);
                                matrix.postScale(-1, 1);
                                break;
                        }
                        if (!matrix.isIdentity()) {
                            Bitmap rotated = Bitmap.createBitmap(
                                bitmap,
                                0,
                                0,
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                matrix,
                                true
                            );
                            // createBitmap can return the same instance; recycling it in that case
                            // would destroy the result.
                            if (rotated != bitmap) {
                                bitmap.recycle();
                                bitmap = rotated;
                            }
                        }
                    } catch (java.io.IOException ignored) {
                        // EXIF is optional; keep the image as decoded.
                    }
                }

                // On the ImageDecoder path the bitmap is already 1200 or less, so the scale is 1.
                // On the older path, for example, 1500×1000 gives 0.8 and a size of 1200×800.
                float scale = Math.min(1f, 1200f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                // Last cancellation check before allocating the output bitmap.
                if (pickCancelled) throw new java.io.IOException("CANCELLED");
                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(output);
                // JPEG has no alpha channel, so a white fill makes transparent PNG or WebP areas
                // come out white.
                canvas.drawColor(android.graphics.Color.WHITE);
                canvas.drawBitmap(
                    bitmap,
                    null,
                    new Rect(0, 0, width, height),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)
                );
                byte[] bytes = null;
                // Qualities 82, 65 and 50 are tried in turn, stopping at the first result of
                // 1,048,576 bytes or less; if even 50 is larger, the call fails with "SIZE".
                for (int qualityValue : new int[] { 82, 65, 50 }) {
                    java.io.ByteArrayOutputStream compressed = new java.io.ByteArrayOutputStream();
                    output.compress(Bitmap.CompressFormat.JPEG, qualityValue, compressed);
                    bytes = compressed.toByteArray();
                    if (bytes.length <= 1024 * 1024) break;
                }
                if (bytes == null || bytes.length > 1024 * 1024) throw new java.io.IOException("SIZE");

                // Fallback used when the provider gives no display name or the query fails.
                String requested = "Imagen-del-telefono";
                try (
                    android.database.Cursor names = getContext().getContentResolver().query(
                        uri,
                        new String[] { OpenableColumns.DISPLAY_NAME },
                        null,
                        null,
                        null
                    )
                ) {
                    if (names != null && names.moveToFirst()) {
                        String value = names.getString(0);
                        if (value != null && !value.trim().isEmpty()) {
                            // Backslashes, slashes and control characters become underscores, then
                            // the last extension is stripped. For example, "a/b.photo.png" becomes
                            // "a_b.photo".
                            requested = value.replaceAll("[\\\\/\\p{Cntrl}]", "_")
                                .replaceFirst("\\.[^.]+$", "");
                        }
                    }
                } catch (Exception ignored) {
                    // Keep the default name when the display name can't be read.
                }
                // The base name is truncated to 140 characters before ".jpg" is appended.
                if (requested.length() > 140) requested = requested.substring(0, 140);
                JSObject value = new JSObject()
                    .put("name", requested + ".jpg")
                    .put(
                        "data",
                        "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                    );
                // The flag is cleared and the call settled together on the UI thread. A cancel
                // that arrives after encoding still wins, and the call resolves as cancelled.
                getActivity().runOnUiThread(() -> {
                    cameraBusy = false;
                    call.resolve(pickCancelled ? new JSObject().put("cancelled", true) : value);
                });
            } catch (Exception | OutOfMemoryError error) {
                // A cancellation takes priority, then "SIZE"; everything else, including "IMAGE",
                // gets the generic unreadable-image message.
                String message = pickCancelled
                    ? "Selección cancelada. Tus imágenes anteriores se conservan."
                    : "SIZE".equals(error.getMessage())
                    ? "La imagen supera el tamaño permitido. Elegí una foto de hasta 25 MB."
                    : "No se pudo leer esta imagen. Probá otra foto JPG, PNG o WebP disponible en el teléfono.";
                getActivity().runOnUiThread(() -> {
                    cameraBusy = false;
                    call.reject(message);
                });
            } finally {
                // Both bitmaps are recycled and the temp file is removed whether the pick
                // succeeded, failed or was cancelled.
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                if (output != null && !output.isRecycled()) output.recycle();
                if (source != null) source.delete();
            }
        });
    }

    // Returns at once and leaves cameraBusy alone; the worker clears it when it notices the flag
    // or the closed stream. A cancel sent while the picker is still open makes the first copy
    // check throw, and pickImage resets the flag on the next pick.
    @PluginMethod
    public void cancelPickImage(PluginCall call) {
        pickCancelled = true;
        InputStream input = pickingStream;
        if (input != null) {
            try { input.close(); } catch (java.io.IOException ignored) { }
        }
        call.resolve();
    }

    // The kind must be exactly "photo" or "video". The flag is set before any permission prompt,
    // so a second call made during the dialog is rejected.
    @PluginMethod
    public void captureMedia(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted()) {
                call.reject("Abrí esta función desde Obveren.");
                return;
            }
            if (cameraBusy) {
                call.reject("La cámara ya está abierta.");
                return;
            }
            String kind = call.getString("kind", "");
            if (!"photo".equals(kind) && !"video".equals(kind)) {
                call.reject("Tipo de captura no válido.");
                return;
            }
            cameraBusy = true;
            if (getPermissionState("camera") != PermissionState.GRANTED) {
                // The dialog's outcome arrives in cameraPermission, carrying the same call.
                requestPermissionForAlias("camera", call, "cameraPermission");
                return;
            }
            openCamera(call);
        });
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        // The state is checked again after the dialog, and a denial releases the flag.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            cameraBusy = false;
            call.reject("Permití la cámara para tomar una foto o grabar video.");
            return;
        }
        openCamera(call);
    }

    private void openCamera(PluginCall call) {
        try {
            boolean video = "video".equals(call.getString("kind"));
            // This is the same directory that cameraResult canonicalises and checks against.
            File directory = new File(getContext().getCacheDir(), "obveren_camera");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new java.io.IOException();
            File[] old = directory.listFiles();
            // Deletes files older than 86,400,000 ms (24 hours) that earlier captures left behind.
            if (old != null) for (File file : old) {
                if (file.isFile() && file.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            // A random name keeps separate captures from colliding in the shared directory.
            File file = new File(directory, UUID.randomUUID() + (video ? ".mp4" : ".jpg"));
            // getUriForFile throws if the path is not covered by the provider's configuration; the
            // catch below turns that into a rejection.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );
            Intent intent = new Intent(
                video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE
            );
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The grant flags apply to URIs in the intent's data or ClipData, so setting ClipData
            // carries the read and write grant for the EXTRA_OUTPUT URI to the camera app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Captura de obra", uri));
            if (video) {
                // For video: low quality (0), a 10-second limit and 4 MiB, matching the 4 MiB cap
                // enforced in cameraResult.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 4 * 1024 * 1024L);
            }
            // The output path is stored in the call's data so cameraResult can find the file once
            // the activity returns.
            call.getData().put("_output", file.getAbsolutePath());
            startActivityForResult(call, intent, "cameraResult");
        } catch (Exception error) {
            cameraBusy = false;
            call.reject("No se pudo abrir una aplicación de cámara. Revisá permisos y cámara instalada.");
        }
    }

    @ActivityCallback
    private void cameraResult(PluginCall call, ActivityResult result) {
        // The flag is cleared first, so every exit path releases it.
        cameraBusy = false;
        if (call == null) return;
        File file = null;
        // Only a file confirmed to live in the capture directory is deleted afterwards.
        boolean validated = false;
        try {
            // Both paths are made canonical so that "..", or links in the stored path, cannot
            // resolve outside the capture directory. Such a path throws before validated is set,
            // so the finally block never deletes it.
            File expectedDirectory = new File(getContext().getCacheDir(), "obveren_camera").getCanonicalFile();
            file = new File(call.getString("_output", "")).getCanonicalFile();
            if (!expectedDirectory.equals(file.getParentFile())) throw new java.io.IOException();
            validated = true;
            // A cancelled capture resolves as cancelled, and the finally block still deletes the
            // empty or partial file.
            if (result.getResultCode() != Activity.RESULT_OK) {
                call.resolve(new JSObject().put("cancelled", true));
                return;
            }
            boolean video = "video".equals(call.getString("kind"));
            // The caps are 4 MiB (4,194,304 bytes) for video and 25 MiB for photos.
            int maximum = video ? 4 * 1024 * 1024 : 25 * 1024 * 1024;
            // For video only, when the output file is missing or empty, the content URI returned
            // in the result data is copied into it under the same cap; photos have no such
            // fallback.
            if ((!file.isFile() || file.length() == 0) && video && result.getData() != null) {
                Uri uri = result.getData().getData();
                if (uri == null || !"content".equals(uri.getScheme())) throw new java.io.IOException();
                try (
                    InputStream input = getContext().getContentResolver().openInputStream(uri);
                    FileOutputStream output = new FileOutputStream(file)
                ) {
                    if (input == null) throw new java.io.IOException();
                    byte[] buffer = new byte[65536];
                    int read;
                    int total = 0;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > maximum) throw new java.io.IOException("SIZE");
                        output.write(buffer, 0, read);
                    }
                }
            }
            // After the optional copy, the file must exist and hold at least one byte.
            if (!file.isFile() || file.length() < 1) throw new java.io.IOException();
            if (file.length() > maximum) throw new java.io.IOException("SIZE");
            // The file is read fully into memory, and the cap is checked again per chunk as bytes
            // arrive.
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > maximum) throw new java.io.IOException("SIZE");
                    output.write(buffer, 0, read);
                }
            }
            // The MIME type comes from the requested kind, not from the file's content; the name
            // is "Foto_" or "Video_" followed by the current time in milliseconds.
            String mime = video ? "video/mp4" : "image/jpeg";
            call.resolve(new JSObject()
                .put("name", (video ? "Video_" : "Foto_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"))
                .put("mime", mime)
                .put("data", "data:" + mime + ";base64," + Base64.encodeToString(
                    output.toByteArray(),
                    Base64.NO_WRAP
                )));
        } catch (Exception error) {
            // "SIZE" selects the size message; any other failure, including a failed path check,
            // gets the generic message.
            call.reject(
                "SIZE".equals(error.getMessage())
                    ? "El video supera el tamaño permitido. Grabá un clip más breve con calidad reducida."
                    : "No se pudo preparar la captura. El resto de tu nota se conserva."
            );
        } finally {
            // Only a file that passed the directory check is deleted.
            if (validated && file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    // Either precision is enough; locate picks the provider based on which one is granted.
    private boolean locationAllowed() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void currentLocation(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted()) {
                call.reject("Abrí la ubicación desde Obveren.");
                return;
            }
            // One request at a time: pendingLocation covers the permission dialog, and
            // locationCall covers an active fix.
            if (locationCall != null || pendingLocation != null) {
                call.reject("Ya se está buscando una ubicación.");
                return;
            }
            if (!locationAllowed()) {
                // Recorded so that locationPermission, or a cancel, can match the call after the
                // dialog.
                pendingLocation = call;
                requestPermissionForAlias("location", call, "locationPermission");
                return;
            }
            locate(call);
        });
    }

    @PermissionCallback
    private void locationPermission(PluginCall call) {
        // A call that cancelLocation cleared while the dialog was open is ignored here, because
        // the cancel already rejected it.
        if (pendingLocation != call) return;
        pendingLocation = null;
        if (!locationAllowed()) {
            call.reject("Permití la ubicación mientras usás la aplicación.");
            return;
        }
        locate(call);
    }

    // Each step is guarded, so this can run when nothing is active. Nulling locationCall makes any
    // late listener or timeout callback see a mismatch and do nothing.
    private void clearLocation() {
        if (timeout != null) handler.removeCallbacks(timeout);
        if (manager != null && listener != null) manager.removeUpdates(listener);
        listener = null;
        timeout = null;
        locationCall = null;
    }

    private void locate(PluginCall call) {
        try {
            // GPS is chosen only when fine permission is granted and GPS is enabled; otherwise the
            // network provider is used if enabled. With neither, the call is rejected before any
            // state is set.
            manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            String provider = null;
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            if (provider == null) {
                call.reject("Activá la ubicación del teléfono y volvé a intentar.");
                return;
            }
            // Set before the listener and timeout are created so their identity checks match this
            // call.
            locationCall = call;
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    if (locationCall != call) return;
                    // A fix without an accuracy value is rejected; the ternary below therefore
                    // always takes its first branch.
                    if (!location.hasAccuracy()) {
                        clearLocation();
                        call.reject("No se pudo medir la precisión del punto. Volvé a intentar.");
                        return;
                    }
                    clearLocation();
                    call.resolve(
                        new JSObject()
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 0.0)
                            .put("timestamp", location.getTime())
                    );
                }
                @Override public void onStatusChanged(String ignored, int status, Bundle extras) { }
                @Override public void onProviderEnabled(String ignored) { }
                @Override public void onProviderDisabled(String ignored) { }
            };
            // Fires after 25,000 ms unless a fix, cancel or destroy removed it first.
            timeout = () -> {
                if (locationCall == call) {
                    clearLocation();
                    call.reject("No se obtuvo una ubicación reciente. Probá en un lugar con mejor señal.");
                }
            };
            handler.postDelayed(timeout, 25_000);
            // Updates are delivered on the main looper, the same thread as the timeout and
            // cancelLocation, so these handlers never run at the same time.
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (Exception error) {
            // Undoes any partly registered state, such as a timeout posted before
            // requestSingleUpdate threw.
            clearLocation();
            call.reject("No se pudo obtener la ubicación. Revisá los permisos del teléfono.");
        }
    }

    @PluginMethod
    public void cancelLocation(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Rejects whichever call is waiting, preferring an active fix over a pending
            // permission request. The cancelling call itself always resolves, even when nothing
            // was running.
            PluginCall active = locationCall != null ? locationCall : pendingLocation;
            pendingLocation = null;
            clearLocation();
            if (active != null) active.reject("Se canceló la búsqueda de ubicación.");
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the worker: the flag and the stream close end the copy, and shutdownNow interrupts
        // the thread, which the copy loop also checks. The location state is cleared without
        // rejecting the calls it held.
        pickCancelled = true;
        InputStream input = pickingStream;
        if (input != null) {
            try { input.close(); } catch (java.io.IOException ignored) { }
        }
        imagePicker.shutdownNow();
        pendingLocation = null;
        clearLocation();
        super.handleOnDestroy();
    }
}
