/*
 * Creates and tears down an Android VirtualDisplay whose output is rendered into an ImageReader,
 * with new images delivered on a dedicated worker thread. createDisplay sizes the display from the
 * screen's resolution and a density computed from its physical size. It keeps an existing display
 * whose metrics already match, and otherwise releases it before building a new reader thread,
 * reader and display. New images go to a VirtualDisplayFrameListener that gets this object and the
 * full-frame rectangle. releaseDisplay, under the lock, clears the running flag and frees the
 * display, reader, thread and last bitmap in that order.
 */
package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.bosch.myspin.serversdk.concurrent.MySpinHandlerThread;
import com.bosch.myspin.serversdk.concurrent.MySpinThreadFactory;
import com.bosch.myspin.serversdk.utils.Logger;
import com.bosch.myspin.serversdk.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class VirtualDisplayCapturer {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.VirtualDisplay;
    public final AtomicReference imageReader = new AtomicReference();
    public final AtomicBoolean running = new AtomicBoolean(false);

    public MySpinHandlerThread readerThread;
    public final Object lock = new Object();
    public Bitmap lastBitmap;
    public final ScreenTarget target;
    public final Paint paint;
    public VirtualDisplay virtualDisplay;
    public final FrameSink sink;
    public final SdkContext host;

    public VirtualDisplayCapturer(final SdkContext host,
                                  final NullViewManager target,
                                  final RegistrationHolder sink) {
        this.host = host;
        this.target = target;
        this.sink = sink;
        paint = new Paint();
        // Bitmap filtering and anti-aliasing give smoother output when this paint draws scaled
        // bitmaps.
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    public final void releaseDisplay() {
        Logger.logDebug(logComponent, "VirtualDisplayCapturer/releaseMySpinDisplay");
        synchronized (lock) {
            // Cleared first so any check of running sees the capture as stopped before the
            // resources below are freed.
            running.set(false);
            if (virtualDisplay != null) {
                // The display is released before the reader is closed, so it stops writing into
                // the reader's Surface first.
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (imageReader.get() != null) {
                ((ImageReader) imageReader.get()).close();
                imageReader.set(null);
            }
            if (readerThread != null) {
                readerThread.resetAndQuit();
                readerThread = null;
            }
            if (lastBitmap != null) {
                // recycle() frees the pixel memory at once; nulling the field keeps it from being
                // recycled twice.
                lastBitmap.recycle();
                lastBitmap = null;
            }
        }
    }

    public final void createDisplay(final String displayName,
                                    final InternalMySpinScreen currentScreen) {
        Logger.logDebug(logComponent, "VirtualDisplayCapturer/createMySpinDisplay() called with: displayName = [" + displayName + "], currentScreen = [" + currentScreen + "]");
        final int width = currentScreen.resolution
                .getWidth();
        final int height = currentScreen.resolution
                .getHeight();
        // The density from Utils.calculateDensity is one of the three values compared with the
        // live display below.
        final int dpi = Utils.calculateDensity(width, height, currentScreen.physicalSize
                .getWidth(), currentScreen.physicalSize
                .getHeight());
        if (virtualDisplay != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            virtualDisplay.getDisplay()
                    .getMetrics(metrics);
            // Example: an existing 800x480 display with the same dpi is kept and the call returns;
            // a new size or dpi triggers a full release and rebuild.
            if (metrics.heightPixels == height && metrics.widthPixels == width && metrics.densityDpi == dpi) {
                Logger.logWarning(logComponent, "VirtualDisplayCapturer/createMySpinDisplay display already exists ");
                return;
            } else {
                Logger.logDebug(logComponent, "VirtualDisplayCapturer/vd will be recreated");
                releaseDisplay();
            }
        }
        // The worker thread is started before getHandler() is called below, because its Handler
        // needs the thread's Looper; priority 10 is Thread.MAX_PRIORITY.
        readerThread = MySpinThreadFactory.createWorkerThread("VirtualDisplayReader");
        readerThread.setPriority(10);
        readerThread.start();

        // RGBA_8888 frames at full resolution; maxImages of 2 lets up to two images be acquired
        // from the reader at once.
        imageReader.set(ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2));
        final Rect dimensions = new Rect(0, 0, width, height);
        ((ImageReader) imageReader.get()).setOnImageAvailableListener(new VirtualDisplayFrameListener(this, dimensions), readerThread.getHandler());
        final Surface surface = ((ImageReader) imageReader.get()).getSurface();
        // The sink is cast to RegistrationHolder to reach its owner's DisplayManager; the
        // PRESENTATION flag creates a presentation display that draws into the reader's Surface.
        virtualDisplay = ((RegistrationHolder) sink).owner.displayManager.createVirtualDisplay(displayName, width, height, dpi,
                surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
    }


}
