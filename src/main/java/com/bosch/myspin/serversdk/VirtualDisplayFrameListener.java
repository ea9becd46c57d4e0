/*
 * Handles each new frame from an ImageReader that receives a virtual display. While holding the
 * capturer's lock, it takes the latest image, copies plane 0 into a reused bitmap, draws the crop
 * region onto the host canvas and swaps buffers. It skips the frame when the reader is closed,
 * when no image can be acquired, or when capture is not running, and it closes the image in that
 * last case.
 */
package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;

import com.bosch.myspin.serversdk.utils.Logger;

import java.nio.Buffer;

/**
 * Frame listener, responsible for grabbing new frames from the virtual display.
 */
public final class VirtualDisplayFrameListener implements ImageReader.OnImageAvailableListener {

    public final VirtualDisplayCapturer capturer;
    /**
     * This rect is used as both source and destination, so only that region is copied, with no
     * scaling.
     */
    public final Rect cropRect;

    public VirtualDisplayFrameListener(VirtualDisplayCapturer capturer, Rect rect) {
        this.capturer = capturer;
        cropRect = rect;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = null;
        // The whole frame is handled under capturer.lock, so the reader check, the running check,
        // the copy and the draw form one unit for any other code that synchronizes on that lock.
        synchronized (capturer.lock) {
            if (capturer.imageReader.get() == null) {
                Logger.logDebug(VirtualDisplayCapturer.logComponent, "VirtualDisplayCapturer/skipping onImageAvailable because" +
                        " of closed imageReader");
                return;
            }
            try {
                image = reader.acquireLatestImage();
            } catch (IllegalStateException e) {
                Logger.logError(VirtualDisplayCapturer.logComponent, "VirtualDisplayCapturer/skipping onImageAvailable because of " +
                        "IllegalStateException", e);
            }
            if (image == null) {
                return;
            }
            if (!capturer.running.get()) {
                image.close();
                return;
            }
            Image.Plane[] planes = image.getPlanes();
            // Rewinding sets the buffer position to 0 so that copyPixelsFromBuffer reads from the
            // first byte.
            Buffer buffer = ((Buffer) planes[0].getBuffer()).rewind();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Row padding is the extra bytes at the end of each row. For example, width 1080,
            // pixel stride 4 and row stride 4352 give 32 bytes, so the bitmap is 1080 + 8 = 1088
            // pixels wide to match the buffer layout.
            int rowPadding = rowStride - pixelStride * image.getWidth();
            // The bitmap is created only on the first frame and reused afterwards, sized from that
            // frame.
            if (capturer.lastBitmap == null) {
                capturer.lastBitmap = Bitmap.createBitmap(image.getWidth() + (rowPadding / pixelStride),
                        image.getHeight(), Bitmap.Config.ARGB_8888);
            }
            capturer.lastBitmap.copyPixelsFromBuffer(buffer);
            // The image is closed right after the copy so the reader can reuse its buffer for the
            // next acquireLatestImage.
            image.close();
            Canvas surfaceCanvas = ((ScreenCaptureManager) capturer.host).getCanvas();
            surfaceCanvas.drawBitmap(capturer.lastBitmap, cropRect, cropRect, capturer.paint);
            ((ScreenCaptureManager) capturer.host).swapBuffers();
        }
    }
}
