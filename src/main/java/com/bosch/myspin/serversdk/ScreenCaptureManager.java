/*
 * Captures app frames for a remote screen and hands them to a bound service.
 * updateFrameAttributes2 turns a client bundle into a validated InternalMySpinScreen through
 * parseScreenAttributes, then rebuilds two equally sized FrameBuffers, the shared memory writer,
 * the compressor and the view capturer under bufferLock. start and stop then switch either the
 * ViewCapturer (type 1) or the VirtualDisplayCapturer (any other type). Drawing goes into the draw
 * buffer via getCanvas, swapBuffers exchanges it with the ready buffer and signals frameLock, and
 * onFrameDataReady reports a written frame to the service; start, stop, updateFrameAttributes2 and
 * onDisconnected all require connected to be true.
 */
package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import com.bosch.myspin.serversdk.compression.BitmapCompressor;
import com.bosch.myspin.serversdk.concurrent.MySpinHandlerThread;
import com.bosch.myspin.serversdk.service.client.FrameDataFailureRunnable;
import com.bosch.myspin.serversdk.service.client.ProxyServiceCaller;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

public final class ScreenCaptureManager
implements SdkContext {
    public static final Logger.LogComponent LOG_COMPONENT = Logger.LogComponent.ScreenCapturing;
    public String virtualDisplayName;
    public ViewHookMarker viewHookMarker;
    public ServiceClient serviceClient;
    public MySpinHandlerThread handlerThread;
    public boolean initialized;
    public boolean connected = false;
    /**
     * Set by start; stop reads it to choose which capturer to halt, with 1 meaning the view
     * capturer and any other value the virtual display capturer.
     */
    public int captureType = 0;
    public InternalMySpinScreen screen;
    public BitmapCompressor bitmapCompressor;
    public MemoryBuffer memoryBuffer;
    /**
     * Volatile so threads outside frameLock see the value that swapBuffers sets and stop clears.
     */
    public volatile boolean frameAvailable = false;
    public DisplayMetrics displayMetrics;
    public Paint textPaint;
    public ViewCapturer viewCapturer;
    public VirtualDisplayCapturer virtualDisplayCapturer;
    public final CopyOnWriteArraySet<MySpinScreenListener> screenListeners = new CopyOnWriteArraySet<>();
    /**
     * Per-screen flag keyed by screen id; onFrameDataReady stores false for the screen it reports,
     * and stop and onDisconnected empty the map.
     */
    public final ConcurrentHashMap<Integer, Boolean> frameStates = new ConcurrentHashMap<>();
    /**
     * Divisor used only in parseScreenAttributes when deriving the density scale factor.
     */
    public float densityFactor = 1.5F;
    /**
     * Monitor used only to publish new frames in swapBuffers, kept apart from bufferLock so the
     * notification is sent without holding the buffer lock.
     */
    public final Object frameLock = new Object();
    /**
     * Guards the buffer pair, the memory buffer and the attribute rebuild, so start, swapBuffers,
     * updateFrameAttributes2 and onDisconnected never see a half-replaced set.
     */
    public final Object bufferLock = new Object();
    // Buffer holding the last completed frame.
    public final AtomicReference<FrameBuffer> readyBuffer = new AtomicReference<>();
    // Buffer that is currently drawn into.
    public final AtomicReference<FrameBuffer> drawBuffer = new AtomicReference<>();

    /**
     * Pixel format and endianness are read without a default, so an absent key yields 0 and fails
     * the check below; the row count defaults to -1 and fails it too, so the bundle must carry
     * both.
     */
    public final InternalMySpinScreen parseScreenAttributes(ClientDataBundle clientDataBundle) {
        int n = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT", 0);
        int n2 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH", 0);
        int n3 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_HEIGHT", 0);
        int n4 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_WIDTH", 0);
        int n5 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_SUPPORTED");
        int n6 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_OVERRIDE");
        int n7 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE");
        int n8 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_PIXELFORMAT");
        int n9 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_PIXELENDIANESS");
        int n10 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_ID", 0);
        int n11 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_ROW_COUNT", -1);
        // Scale factor is density divided by densityFactor times height/424; e.g. density 3.0 and
        // height 848 give 3.0 / (1.5 × 2) = 1.0, and a smaller height gives a larger factor.
        float f = this.displayMetrics.density / (this.densityFactor * ((float)n / 424.0f));
        MySpinScreenBuilder mySpinScreenBuilder = new MySpinScreenBuilder();
        mySpinScreenBuilder.screen.id = n10;
        MySpinScreenBuilder mySpinScreenBuilder2 = mySpinScreenBuilder.resolution(n2, n).physicalSize(n4, n3);
        InternalMySpinScreen internalMySpinScreen = mySpinScreenBuilder2.screen;
        internalMySpinScreen.pixelEndianness = n9;
        internalMySpinScreen.pixelFormat = n8;
        internalMySpinScreen.layoutRowCount = n11;
        // Compression is chosen from the supported, override and requested values; a non-positive
        // result rejects the screen below.
        int n12 = BitmapCompressor.selectCompression(n5, n6, n7);
        InternalMySpinScreen internalMySpinScreen2 = mySpinScreenBuilder2.screen;
        internalMySpinScreen2.compressionType = n12;
        internalMySpinScreen2.densityScaleFactor = f;
        // Any invalid field throws IllegalArgumentException, so callers never receive a partially
        // filled screen.
        if (internalMySpinScreen2.id < 0 || internalMySpinScreen2.resolution == null || internalMySpinScreen2.physicalSize == null || internalMySpinScreen2.layoutRowCount <= 0 || f <= 0.0f || internalMySpinScreen2.pixelFormat <= 0 || internalMySpinScreen2.pixelEndianness <= 0 || n12 <= 0) {
            throw new IllegalArgumentException("InternalMySpinScreen does not contain all needed information");
        }
        return internalMySpinScreen2;
    }

    /**
     * Requires a connection and buffers already created by updateFrameAttributes2, both checked
     * before captureType changes; type 1 sizes both canvases and starts the view capturer,
     * capturing at once if it is already ready, while any other type resets both canvases and only
     * flags the virtual display capturer as running.
     */
    public final void start(int n) {
        // The name serves logging only; values other than 1 and 2 log as "null" yet still take the
        // virtual display branch.
        String typeName = "null";
        if (n == 1) {
            typeName = "ACTIVITY";
        }
        if (n == 2) {
            typeName = "PRESENTATION";
        }
        Logger.logDebug(LOG_COMPONENT, String.format("ScreenCaptureManager/start with type: %s", typeName));
        if (!this.connected) {
            throw new IllegalStateException("ScreenCaptureManager/start: not connected");
        }
        synchronized (this.bufferLock) {
            if (this.readyBuffer.get() == null || this.drawBuffer.get() == null) {
                throw new IllegalStateException("ScreenCaptureManager/start: no attributes");
            }
            this.captureType = n;
            if (n == 1) {
                // Canvas size is the resolution scaled by densityScaleFactor and truncated; e.g.
                // width 800 with factor 0.5 gives 400.
                int n2 = (int)((float)this.screen.resolution.getWidth() * this.screen.densityScaleFactor);
                int n3 = (int)((float)this.screen.resolution.getHeight() * this.screen.densityScaleFactor);
                this.readyBuffer.get().configureCanvas(n2, n3, this.displayMetrics.densityDpi);
                this.drawBuffer.get().configureCanvas(n2, n3, this.displayMetrics.densityDpi);
                ViewCapturer viewCapturer = this.viewCapturer;
                Logger.logDebug(ViewCapturer.LOG_COMPONENT, "ViewCapturer/ start()");
                viewCapturer.running = true;
                if (viewCapturer.ready) {
                    viewCapturer.capture();
                }
            } else {
                FrameBuffer frameBuffer = this.readyBuffer.get();
                int n4 = this.displayMetrics.densityDpi;
                // Identity matrix drops any transform left on the canvas, so virtual display
                // frames are drawn unscaled at display density.
                frameBuffer.canvas.setMatrix(new Matrix());
                frameBuffer.canvas.setDensity(n4);
                frameBuffer = this.drawBuffer.get();
                n4 = this.displayMetrics.densityDpi;
                frameBuffer.canvas.setMatrix(new Matrix());
                frameBuffer.canvas.setDensity(n4);
                VirtualDisplayCapturer virtualDisplayCapturer = this.virtualDisplayCapturer;
                Logger.logDebug(VirtualDisplayCapturer.LOG_COMPONENT, "VirtualDisplayCapturer/start");
                virtualDisplayCapturer.running.set(true);
            }
        }
    }

    /**
     * Format 2 maps to RGB_565, 3 and 4 to ARGB_8888, and any other code logs a warning and falls
     * back to RGB_565.
     */
    public static Bitmap.Config toBitmapConfig(int n) {
        Bitmap.Config config = Bitmap.Config.RGB_565;
        switch (n) {
            case 2: {
                return config;
            }
            case 3: 
            case 4: {
                return Bitmap.Config.ARGB_8888;
            }
        }
        Object[] objectArray = new Object[]{n};
        Logger.logWarning(LOG_COMPONENT, String.format("ScreenCaptureManager/Unknown pixel format: %s", objectArray));
        return config;
    }

    /**
     * Same ratio as parseScreenAttributes but without densityFactor; e.g. density 2.0 and height
     * 848 give 2.0 / 2 = 1.0. Requires screen and displayMetrics to be set.
     */
    public final float getScaleFactor() {
        return this.displayMetrics.density / (this.screen.resolution.getHeight() / 424.0f);
    }

    /**
     * Stores false for screenId in frameStates, then forwards to the remote frame callback with
     * offset 0; nothing is sent while the service is disconnected or has no callback, and a
     * RemoteException is posted to the service handler instead of propagating.
     */
    public final void onFrameDataReady(int dataType, int dataSize, int screenId) {
        this.frameStates.put(screenId, Boolean.FALSE);
        ProxyServiceCaller proxyServiceCaller = (ProxyServiceCaller)this.serviceClient;
        if (proxyServiceCaller.service.connected) {
            try {
                if (proxyServiceCaller.service.frameCallback != null) {
                    proxyServiceCaller.service.frameCallback.onFrameDataReady(dataType, 0, dataSize, screenId);
                }
            }
            catch (RemoteException remoteException) {
                proxyServiceCaller.service.handler.post(new FrameDataFailureRunnable(proxyServiceCaller, remoteException));
            }
        }
    }

    /**
     * Throws unless connected, and parseScreenAttributes may throw before any state changes; the
     * buffers, memory writer, compressor and capturers are rebuilt only when the parsed screen
     * differs from the current one.
     */
    public final void updateFrameAttributes2(ClientDataBundle clientDataBundle, DisplayMetrics displayMetrics) {
        if (!this.connected) {
            throw new IllegalStateException("ScreenCaptureManager/updateFrameAttributes: initialized");
        }
        InternalMySpinScreen internalMySpinScreen = this.parseScreenAttributes(clientDataBundle);
        InternalMySpinScreen internalMySpinScreen2 = this.screen;
        // True only when a previous screen existed with another id, so the first configuration
        // notifies no listeners.
        boolean bl = internalMySpinScreen2 != null && internalMySpinScreen2.id != internalMySpinScreen.id;
        // Equal screens leave everything untouched, so repeated calls with the same bundle return
        // early.
        boolean bl2 = internalMySpinScreen.equals(internalMySpinScreen2);
        Logger.LogComponent logComponent = LOG_COMPONENT;
        Object[] objectArray = new Object[]{internalMySpinScreen, displayMetrics, !bl2};
        Logger.logDebug(logComponent, String.format("ScreenCaptureManager/updateFrameAttributes(): newScreen = [%s], metrics = [%s], isUpdateNeeded = [%s]", objectArray));
        if (bl2) {
            Logger.logDebug(logComponent, "ScreenCaptureManager/updateFrameAttributes(): no update is needed");
            return;
        }
        int n = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_SUPPORTED");
        int n2 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_OVERRIDE");
        int n3 = clientDataBundle.bundle.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE");
        synchronized (this.bufferLock) {
            this.displayMetrics = displayMetrics;
            this.initPaint();
            Logger.logDebug(logComponent, "ScreenCaptureManager/updateFrameAttributes, updating attributes");
            // A null writer is only logged; the setup continues with memoryBuffer left null.
            if ((this.memoryBuffer = ((ProxyServiceCaller)this.serviceClient).getSharedMemoryWriter()) == null) {
                Logger.logError(logComponent, "ScreenCaptureManager/updateFrameAttributes not possible to obtain the shared memory");
            }
            this.screen = internalMySpinScreen;
            ScreenCaptureManager.toBitmapConfig(internalMySpinScreen.pixelFormat);
            Bitmap.Config config2 = BitmapCompressor.selectCompression(n, n2, n3) == 1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_8888;
            Bitmap.Config config3 = Bitmap.Config.ARGB_8888;
            // True when the screen's format maps to anything other than ARGB_8888 (format 2 or an
            // unknown code); it is handed to the compressor as its flag.
            boolean bl3 = config3 != ScreenCaptureManager.toBitmapConfig(this.screen.pixelFormat);
            int n4 = this.screen.resolution.getWidth();
            int n5 = this.screen.resolution.getHeight();
            int n6 = this.screen.pixelFormat;
            int n7 = this.screen.pixelEndianness;
            // Both bitmaps use the full screen resolution in ARGB_8888 whatever the pixel format,
            // and are marked opaque.
            Bitmap bitmap = Bitmap.createBitmap(n4, n5, config3);
            bitmap.setHasAlpha(false);
            Bitmap bitmap2 = Bitmap.createBitmap(n4, n5, config3);
            bitmap2.setHasAlpha(false);
            // The new pair replaces the old one inside bufferLock, so swapBuffers and start see
            // either the old pair or the new one, never a mix.
            this.drawBuffer.set(new FrameBuffer(this.screen.id, bitmap2));
            this.readyBuffer.set(new FrameBuffer(this.screen.id, bitmap));
            this.bitmapCompressor.configureBitmapCompressor(n4, n5, n6, n7, bl3);
            this.bitmapCompressor.changeCompressionType(n, n2, n3);
            this.viewCapturer.setAttributes2(n4, n5, this.screen.densityScaleFactor, config2, this.displayMetrics.densityDpi);
        }
        // Runs after the lock is released: creates the virtual display for the new screen when a
        // display name was set.
        if (this.virtualDisplayName != null) {
            Logger.logDebug(logComponent, "ScreenCaptureManager/onVirtualDisplayRequested");
            this.virtualDisplayCapturer.createDisplay(this.virtualDisplayName, this.screen);
        }
        // Listeners hear only about a changed screen id, not about other attribute changes.
        if (bl) {
            for (MySpinScreenListener mySpinScreenListener : this.screenListeners) {
                mySpinScreenListener.onScreenChanged(this.screen);
            }
        }
    }

    /**
     * The reference is null before updateFrameAttributes2 and after onDisconnected; a canvas
     * obtained before swapBuffers belongs to the ready buffer after the swap.
     */
    public final Canvas getCanvas() {
        return this.drawBuffer.get().canvas;
    }

    /**
     * Text size scales with density, e.g. density 2.0 gives 24 pixels; style 1 is Typeface.BOLD.
     */
    public final void initPaint() {
        int n = (int)(this.displayMetrics.density * 12.0f);
        this.textPaint = new Paint();
        Typeface typeface = Typeface.create("Helvetica", 1);
        this.textPaint.setTypeface(typeface);
        this.textPaint.setTextScaleX(1.25f);
        this.textPaint.setColor(-1426128896);
        this.textPaint.setTextSize((float)n);
    }

    /**
     * Tears down frame states and the handler thread, then under bufferLock the shared memory and
     * both bitmaps, then compressor, paint, capturers and screen; connected is cleared last, so a
     * second call throws.
     */
    public final void onDisconnected() {
        Logger.logDebug(LOG_COMPONENT, "ScreenCaptureManager/onDisconnected");
        if (!this.connected) {
            throw new IllegalStateException("ScreenCaptureManager/onDisconnected: not connected");
        }
        this.frameStates.clear();
        // handlerThread is null afterwards, so later calls that need it must follow a new
        // connection setup.
        this.handlerThread.resetAndQuit();
        this.handlerThread = null;
        synchronized (this.bufferLock) {
            if (this.memoryBuffer != null) {
                this.memoryBuffer.unmapMemoryBuffer();
            }
            this.memoryBuffer = null;
            if (this.drawBuffer.get() != null) {
                FrameBuffer frameBuffer = this.drawBuffer.get();
                // The recycled check keeps a bitmap from being recycled twice.
                if (!frameBuffer.bitmap.isRecycled()) {
                    frameBuffer.bitmap.recycle();
                }
                this.drawBuffer.set(null);
            }
            if (this.readyBuffer.get() != null) {
                FrameBuffer frameBuffer = this.readyBuffer.get();
                if (!frameBuffer.bitmap.isRecycled()) {
                    frameBuffer.bitmap.recycle();
                }
                this.readyBuffer.set(null);
            }
        }
        if (this.bitmapCompressor != null) {
            this.bitmapCompressor.recycle();
            this.bitmapCompressor = null;
        }
        this.textPaint = null;
        if (this.viewCapturer != null) {
            Logger.logDebug(ViewCapturer.LOG_COMPONENT, "ViewCapturer/ recycle()");
            Bitmap bitmap = this.viewCapturer.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                this.viewCapturer.bitmap.recycle();
            }
            this.viewCapturer = null;
        }
        if (this.virtualDisplayCapturer != null) {
            this.virtualDisplayCapturer.releaseDisplay();
            this.virtualDisplayCapturer = null;
        }
        this.screen = null;
        this.connected = false;
    }

    /**
     * Buffers, memory and the connection stay in place, so start can be called again without new
     * attributes.
     */
    public final void stop() {
        Logger.logDebug(LOG_COMPONENT, "ScreenCaptureManager/stop");
        if (!this.connected) {
            throw new IllegalStateException("ScreenCaptureManager/stop: not connected");
        }
        if (this.captureType == 1) {
            ViewCapturer viewCapturer = this.viewCapturer;
            Logger.logDebug(ViewCapturer.LOG_COMPONENT, "ViewCapturer/ stop()");
            viewCapturer.running = false;
        } else {
            VirtualDisplayCapturer virtualDisplayCapturer = this.virtualDisplayCapturer;
            Logger.logDebug(VirtualDisplayCapturer.LOG_COMPONENT, "VirtualDisplayCapturer/stop");
            // The running flag is cleared under the capturer's own lock.
            synchronized (virtualDisplayCapturer.lock) {
                virtualDisplayCapturer.running.set(false);
            }
        }
        this.frameStates.clear();
        this.frameAvailable = false;
    }

    /**
     * The last drawn frame becomes the ready one and drawing continues in the former ready buffer;
     * holding bufferLock keeps the exchange atomic with respect to the rebuild and teardown.
     */
    public final void swapBuffers() {
        synchronized (this.bufferLock) {
            FrameBuffer frameBuffer = this.readyBuffer.get();
            this.readyBuffer.set(this.drawBuffer.get());
            this.drawBuffer.set(frameBuffer);
        }
        // Wake up threads waiting for a new frame.
        synchronized (this.frameLock) {
            this.frameLock.notifyAll();
            // Set while still holding frameLock, so a woken waiter that rechecks the flag after
            // reacquiring the lock sees true.
            this.frameAvailable = true;
        }
    }
}
