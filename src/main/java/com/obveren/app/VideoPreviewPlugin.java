/*
 * Makes a small JPEG thumbnail from a video for the web layer, as a data URL. The video comes
 * either from a download from portal.example by numeric id (thumbnailAsset) or from a base64 data
 * URL sent by the caller (thumbnailData). start validates on the UI thread, registers a Job under
 * the caller's requestId and queues work on one background thread. That work writes the video to a
 * temporary cache file and passes it to frame. cancel and handleOnDestroy share the jobs map to
 * flag jobs and cut open downloads.
 */
package com.obveren.app;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "VideoPreview")
public class VideoPreviewPlugin extends Plugin {
    /**
     * The flag and connection are set by cancel and handleOnDestroy but read by the worker thread,
     * so volatile makes their changes visible there.
     */
    private static class Job { volatile boolean cancelled; volatile HttpURLConnection connection; }
    /**
     * A single thread means queued previews run one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();

    /**
     * Returns true only if the WebView's current URL is https on host portal.example with a path
     * under /app/; a null URL gives false.
     */
    private boolean trusted() {
        String current = getBridge().getWebView().getUrl();
        if (current == null) return false;
        Uri uri = Uri.parse(current);
        return "https".equals(uri.getScheme()) && "portal.example".equalsIgnoreCase(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith("/app/");
    }

    @PluginMethod public void thumbnailAsset(PluginCall call) { start(call, true); }
    @PluginMethod public void thumbnailData(PluginCall call) { start(call, false); }

    /**
     * An unknown or already finished requestId still resolves. Disconnecting makes a blocked read
     * in the worker fail at once.
     */
    @PluginMethod public void cancel(PluginCall call) {
        Job job = jobs.get(call.getString("requestId", ""));
        if (job != null) { job.cancelled = true; if (job.connection != null) job.connection.disconnect(); }
        call.resolve();
    }

    private void start(PluginCall call, boolean remote) {
        // Runs on the UI thread because the WebView's URL and settings are read here.
        getActivity().runOnUiThread(() -> {
            if (!trusted()) { call.reject("Abrí el video desde Lumora."); return; }
            String requestId = call.getString("requestId", "");
            int id = call.getInt("id", 0);
            String encoded = remote ? null : call.getString("data", "");
            // requestId must be 1 to 80 letters, digits, underscores or hyphens. Remote requests
            // need id of at least 1. Inline data must be an mp4 or webm base64 data URL of at most
            // 5,700,000 characters, about 4,275,000 decoded bytes.
            if (!requestId.matches("[a-zA-Z0-9_-]{1,80}") || (remote && id < 1) || (!remote && (encoded.length() > 5_700_000 || (!encoded.startsWith("data:video/mp4;base64,") && !encoded.startsWith("data:video/webm;base64,"))))) { call.reject("No se pudo identificar el video."); return; }
            Job job = new Job();
            // A requestId that is still in flight is rejected; the finally block removes it so it
            // can be reused afterwards.
            if (jobs.putIfAbsent(requestId, job) != null) { call.reject("Ya se está preparando esa vista previa."); return; }
            final String url = "https://portal.example/app/file.php?source=media&id=" + id;
            final String cookie = CookieManager.getInstance().getCookie(url);
            final String agent = getBridge().getWebView().getSettings().getUserAgentString();
            worker.execute(() -> {
                File input = null;
                try {
                    // Every failure, cancellation included, is thrown as an exception so it
                    // reaches the single reject and the cleanup below.
                    if (job.cancelled) throw new IOException();
                    File dir = new File(getContext().getCacheDir(), "lumora_video_preview");
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                    input = new File(dir, UUID.randomUUID() + ".video");
                    if (remote) {
                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        job.connection = c;
                        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10_000); c.setReadTimeout(10_000);
                        c.setRequestProperty("Accept-Encoding", "identity");
                        if (cookie != null) c.setRequestProperty("Cookie", cookie);
                        if (agent != null) c.setRequestProperty("User-Agent", agent);
                        // Redirects are off, so a 3xx fails this check. getContentLength is -1
                        // when the size is unknown, so the loop below enforces the 8 MiB limit.
                        if (c.getResponseCode() != HttpURLConnection.HTTP_OK || c.getContentLength() > 8 * 1024 * 1024) throw new IOException();
                        String type = c.getContentType();
                        if (type == null || (!type.startsWith("video/") && !type.startsWith("application/mp4"))) throw new IOException();
                        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(input)) {
                            byte[] b = new byte[65536]; int n, total = 0;
                            // The total is checked before writing, so the file never passes
                            // 8,388,608 bytes; cancellation is checked after each chunk of up to
                            // 64 KiB.
                            while ((n = in.read(b)) != -1) { total += n; if (job.cancelled || total > 8 * 1024 * 1024) throw new IOException(); out.write(b, 0, n); }
                        }
                    } else {
                        byte[] b = Base64.decode(encoded.substring(encoded.indexOf(',') + 1), Base64.NO_WRAP);
                        // Rejects an empty result and anything over 4 MiB (4,194,304 bytes) once
                        // decoded.
                        if (b.length < 1 || b.length > 4 * 1024 * 1024) throw new IOException();
                        try (FileOutputStream out = new FileOutputStream(input)) { out.write(b); }
                    }
                    // Checked again on both sides of frame, because decoding can take a while and
                    // a cancel can arrive meanwhile.
                    if (job.cancelled) throw new IOException();
                    String thumbnail = frame(input);
                    if (job.cancelled) throw new IOException();
                    call.resolve(new JSObject().put("thumbnail", thumbnail));
                } catch (Exception e) {
                    call.reject("No se pudo preparar la imagen del video. El original se conserva.");
                } finally {
                    if (job.connection != null) job.connection.disconnect();
                    // The temporary video is deleted whether the job succeeds, fails or is
                    // cancelled.
                    if (input != null) input.delete();
                    jobs.remove(requestId);
                }
            });
        });
    }

    private static String frame(File input) throws Exception {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        Bitmap source = null, scaled = null;
        try {
            r.setDataSource(input.getAbsolutePath());
            // A missing or unparsable duration leaves 0, so the frame is taken at time 0.
            long duration = 0; try { duration = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); } catch (Exception ignored) {}
            // Midpoint of the video in microseconds (duration is in milliseconds)
            long target = Math.max(0, duration * 500);
            // Caps the target at 0.3 s: a 10,000 ms video gives 5,000,000 µs, which is capped to
            // 300,000, while a 400 ms clip keeps 200,000.
            target = Math.min(300000, target);
            // From API 27 the frame is scaled to fit 320x240 while it is extracted; older versions
            // return it at full size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) source = r.getScaledFrameAtTime(target, MediaMetadataRetriever.OPTION_CLOSEST, 320, 240);
            else source = r.getFrameAtTime(target, MediaMetadataRetriever.OPTION_CLOSEST);
            if (source == null) throw new IOException();
            // Fits the frame in 320x240 without ever upscaling: a 1920x1080 frame gives ratio
            // min(0.1667, 0.2222), so 320x180.
            float ratio = Math.min(320f / source.getWidth(), 240f / source.getHeight());
            scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * Math.min(1f, ratio))), Math.max(1, Math.round(source.getHeight() * Math.min(1f, ratio))), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Fails if compression fails or the JPEG exceeds 160,000 bytes.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 76, out) || out.size() > 160_000) throw new IOException();
            return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            // createScaledBitmap can return the source itself when the size is unchanged, so it is
            // not recycled twice.
            if (scaled != null && scaled != source) scaled.recycle();
            if (source != null) source.recycle();
            r.release();
        }
    }

    /**
     * Flags every job and disconnects its download, then interrupts the worker so no queued work
     * runs after the plugin is destroyed.
     */
    @Override
    protected void handleOnDestroy() { for (Job job : jobs.values()) { job.cancelled = true; if (job.connection != null) job.connection.disconnect(); } worker.shutdownNow(); super.handleOnDestroy(); }
}
