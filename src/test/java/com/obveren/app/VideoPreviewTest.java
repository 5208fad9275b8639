/*
 * Tests the VideoPreview plugin's thumbnailData and thumbnailAsset calls with a real H.264 clip
 * built by JCodec, and checks the size and colour of the JPEG thumbnail each returns. It also
 * covers cancelling, a repeated requestId and the refused inputs and pages. Before each test a
 * Portal stub is opened and a matching session cookie is set; the stub is closed after the test.
 * Asset tests write the clip to the path portal.file gives for that media id.
 */
package com.obveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.CookieManager;

import com.obveren.stubs.Portal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPreviewTest {
  // A primary colour, which survives JCodec's encoder writing full-range samples into a stream that
  // decoders read as video range.
  private static final int BLUE = Color.BLUE;
  /**
   * One message covers both a cancelled preview and a portal file that is refused.
   */
  private static final String FAILED = "No se pudo preparar la imagen del video. El original se conserva.";
  private Portal portal;
  private Page page;

  @Before
  public void open() throws Exception {
    portal = new Portal("PHPSESSID=v1");
    page = new Page();
    CookieManager.getInstance().setCookie("https://portal.example/app/", "PHPSESSID=v1");
  }

  @After
  public void close() {
    portal.close();
  }

  /** A real 640x480 H.264 MP4 of a few blue frames. */
  private static byte[] video() throws Exception {
    File file = File.createTempFile("clip", ".mp4");
    // 10 is the frame rate given to JCodec; the six frames below make a clip of about 0.6 s.
    AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 10);
    BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_3BYTE_BGR);
    // Every pixel gets the same colour, so any frame and any point should read as blue.
    for (int x = 0; x < 640; x++) for (int y = 0; y < 480; y++) frame.setRGB(x, y, BLUE);
    for (int i = 0; i < 6; i++) encoder.encodeImage(frame);
    encoder.finish();
    return Files.readAllBytes(file.toPath());
  }

  private static void assertBlueThumbnail(JSONObject answer) throws Exception {
    String url = answer.getJSONObject("data").getString("thumbnail");
    assertTrue(url.startsWith("data:image/jpeg;base64,"));
    byte[] jpeg = Base64.decode(url.substring(23), Base64.DEFAULT);
    Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // The 640x480 clip comes back as 320x240: half of each side, with the aspect ratio kept.
    assertEquals(320, thumbnail.getWidth());
    assertEquals(240, thumbnail.getHeight());
    // The centre pixel is compared per channel with a tolerance of 12, which leaves room for video
    // and JPEG loss.
    int pixel = thumbnail.getPixel(160, 120);
    assertEquals(Color.red(BLUE), Color.red(pixel), 12);
    assertEquals(Color.green(BLUE), Color.green(pixel), 12);
    assertEquals(Color.blue(BLUE), Color.blue(pixel), 12);
  }

  @Test
  public void thumbnailDataTakesAFrameOfThePagesVideo() throws Exception {
    // The page's variant sends the clip inline as a base64 data URL of type video/mp4.
    String data = "data:video/mp4;base64," + Base64.encodeToString(video(), Base64.NO_WRAP);
    assertBlueThumbnail(page.call("VideoPreview", "thumbnailData", new JSONObject().put("data", data).put("requestId", "d1")));
  }

  @Test
  public void thumbnailAssetTakesAFrameOfThePortalsVideo() throws Exception {
    Files.write(portal.file("media", 12, "mp4").toPath(), video());
    assertBlueThumbnail(page.call("VideoPreview", "thumbnailAsset", new JSONObject().put("id", 12).put("requestId", "a1")));
  }

  @Test
  public void cancelEndsARunningPreviewAndItsIdIsBusyUntilThen() throws Exception {
    // The pipe keeps the fetch of media 13 from finishing, so the preview is still running when
    // the duplicate and the cancel arrive.
    File pipe = Page.pipe(portal.file("media", 13, "mp4"));
    JSONObject asset = new JSONObject().put("id", 13).put("requestId", "a2");
    String call = page.post("VideoPreview", "thumbnailAsset", asset);
    // The same options, requestId a2 included, are refused while the first call is running.
    assertEquals("Ya se está preparando esa vista previa.", Page.error(page.call("VideoPreview", "thumbnailAsset", asset)));
    assertEquals("resolved", Page.error(page.call("VideoPreview", "cancel", new JSONObject().put("requestId", "a2"))));
    // The cancelled call ends with the general failure message, not with a message of its own.
    assertEquals(FAILED, Page.error(page.answerAfterWriting(pipe, call)));
  }

  @Test
  public void previewsRefuseOtherDataTypesAndPages() throws Exception {
    // The clip's bytes stored for media 14 with a pdf extension are refused with the failure
    // message.
    Files.write(portal.file("media", 14, "pdf").toPath(), video());
    assertEquals(FAILED, Page.error(page.call("VideoPreview", "thumbnailAsset", new JSONObject().put("id", 14).put("requestId", "a3"))));
    // A data URL whose type is not video is refused as unidentifiable.
    assertEquals("No se pudo identificar el video.", Page.error(page.call("VideoPreview", "thumbnailData",
        new JSONObject().put("data", "data:image/png;base64,AAAA").put("requestId", "d2"))));
    // After the WebView navigates away, the asset call is refused whatever its id.
    page.webView.loadUrl("https://evil.example/app/");
    assertEquals("Abrí el video desde Lumora.", Page.error(page.call("VideoPreview", "thumbnailAsset", new JSONObject().put("id", 12).put("requestId", "a4"))));
  }
}
