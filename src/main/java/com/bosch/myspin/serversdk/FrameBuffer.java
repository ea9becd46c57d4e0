package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Holds a bitmap together with the canvas that draws on it.
 */
public final class FrameBuffer {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;
    /**
     * Index of this buffer.
     */
    public final int bufferIndex;
    /**
     * Contains the bitmap the canvas draws on.
     */
    public final Bitmap bitmap;
    /**
     * Contains the canvas which is used to draw on the bitmap.
     */
    public final Canvas canvas;

    public FrameBuffer(final int bufferIndex, final Bitmap bitmap) {
        this.bufferIndex = bufferIndex;
        this.bitmap = bitmap;
        // The canvas stays bound to this bitmap for the object's lifetime.
        this.canvas = new Canvas(this.bitmap);
    }

    /**
     * Resets the canvas, sets its density and scales it so that content of the given
     * real size fills the bitmap.
     * @param realWidth the width of the content to draw
     * @param realHeight the height of the content to draw
     */
    public final void configureScaledCanvas(final int realWidth, final int realHeight, final int densityDpi) {
        Logger.logDebug(logComponent, "FrameBuffer/configureScaledCanvas() called with: realWidth = ["
                + realWidth + "], realHeight = [" + realHeight + "], densityDpi = [" + densityDpi + "]");
        int targetWidth = this.bitmap.getWidth();
        int targetHeight = this.bitmap.getHeight();

        // Resetting to an identity matrix first keeps repeated calls from compounding earlier
        // scales.
        Matrix viewMatrix = new Matrix();
        this.canvas.setMatrix(viewMatrix);
        this.canvas.setDensity(densityDpi);
        // Float division keeps fractions; for example a 640x360 bitmap with real size 1280x720
        // gives scales 0.5 and 0.5. A real size of 0 yields an infinite scale, not an exception.
        float xScale = (float) targetWidth / realWidth;
        float yScale = (float) targetHeight / realHeight;
        // Maps the real size onto the bitmap size
        this.canvas.scale(xScale, yScale);
    }
}
