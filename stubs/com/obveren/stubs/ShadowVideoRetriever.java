/*
 * Stand-in for the phone's video decoder behind MediaMetadataRetriever, which Robolectric only fakes
 * with frames registered in advance: a shadow that hands the file to JCodec, a pure-Java MP4/H.264
 * decoder from Maven Central, and turns the decoded frame into an android.graphics.Bitmap. It has
 * only what VideoPreviewPlugin calls: setDataSource by path, the duration, frames at a time, release.
 */
package com.obveren.stubs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowVideoRetriever {
  private FileChannelWrapper channel;
  private FrameGrab grab;

  @Implementation
  protected void setDataSource(String path) {
    try {
      channel = NIOUtils.readableChannel(new File(path));
      grab = FrameGrab.createFrameGrab(channel);
    } catch (Exception e) {
      release();
      throw new IllegalArgumentException("No video the decoder reads: " + path, e);
    }
  }

  /** Only the duration, in milliseconds, is known; other keys have no value. */
  @Implementation
  protected String extractMetadata(int key) {
    // Only the duration gives a value here, unlike Android's retriever, which also answers other
    // keys such as METADATA_KEY_VIDEO_WIDTH and METADATA_KEY_VIDEO_HEIGHT.
    if (grab == null || key != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
    return String.valueOf(Math.round(grab.getVideoTrack().getMeta().getTotalDuration() * 1000));
  }

  /** The frame at timeUs, decoded exactly whatever the option; null when there is none. */
  @Implementation
  protected Bitmap getFrameAtTime(long timeUs, int option) {
    try {
      grab.seekToSecondPrecise(timeUs / 1_000_000.0);
      Picture picture = grab.getNativeFrame();
      if (picture == null) return null;
      BufferedImage image = AWTUtil.toBufferedImage(picture);
      int width = image.getWidth();
      int height = image.getHeight();
      return Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
    } catch (Exception e) {
      return null;
    }
  }

  /** The frame scaled to fit dstWidth x dstHeight, keeping its aspect ratio. */
  @Implementation
  protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
    Bitmap frame = getFrameAtTime(timeUs, option);
    if (frame == null) return null;
    float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
    return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
        Math.max(1, Math.round(frame.getHeight() * scale)), true);
  }

  @Implementation
  protected void release() {
    NIOUtils.closeQuietly(channel);
    channel = null;
    grab = null;
  }
}
