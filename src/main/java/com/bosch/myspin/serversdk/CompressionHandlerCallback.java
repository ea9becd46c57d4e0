package com.bosch.myspin.serversdk;

import android.os.Handler;
import android.os.Message;

import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;

/**
 * Compresses the current front buffer of the {@link ScreenCaptureManager} when a frame with the
 * matching screen id is requested and notifies the manager about the result.
 */
public final class CompressionHandlerCallback implements Handler.Callback {
    public final ScreenCaptureManager captureManager;

    /**
     * Simple constructor.
     * 
     * @param captureManager
     *            The calling ScreenCaptureManager
     */
    public CompressionHandlerCallback(ScreenCaptureManager captureManager) {
        this.captureManager = captureManager;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // The message's what field carries the requested screen id.
        final int requestedScreenId = msg.what;

        // This blocks the handler thread until frameReady is set or the thread is interrupted, so
        // compression never reads a
        // front buffer that is still being handed over.
        synchronized (captureManager.frameLock) {
            // do not continue until the frame has been marked as ready,
            // otherwise the frame hand over is not thread-safe
            while (true) {
                if (captureManager.frameReady) {
                    break;
                }
                try {
                    captureManager.frameLock.wait();
                } catch (InterruptedException e) {
                    Logger.logWarning(Logger.LogComponent.ScreenCapturing,
                        "ScreenCaptureManager/FrameBuffer swapping failed", e);
                    Thread.currentThread().interrupt();
                    return true;
                }
            }
        }

        synchronized (captureManager.bufferLock) {

            // Check for null reference on FrontBuffer
            if (captureManager.frontBuffer.get() == null) {
                Logger.logError(ScreenCaptureManager.logComponent, "ScreenCaptureManager/FrontBuffer is null. " +
                    "Compression not started!");
                return true;
            }

            int actualScreenId = ((FrameBuffer) captureManager.frontBuffer.get()).bufferIndex;

            // screen id of requested and current frame has to be the same. otherwise drop the frame
            if (actualScreenId == requestedScreenId) {
                int bytesWritten = 0;
                try {
                    // A missing memory buffer ends handling without a notification, just like a
                    // missing front buffer.
                    if (captureManager.memoryBuffer == null) {
                        Logger.logError(ScreenCaptureManager.logComponent, "ScreenCaptureManager/SharedMemoryFile is null. " +
                            "Compression not started!");
                        return true;
                    }
                    bytesWritten = captureManager.compressor.compressFramebufferFromBitmap(
                        ((FrameBuffer) captureManager.frontBuffer.get()).bitmap, captureManager.memoryBuffer);

                } catch (IOException e) {
                    // After a failed compression, bytesWritten stays 0 and the manager is still
                    // notified with 0 bytes.
                    Logger.logError(ScreenCaptureManager.logComponent, "CompressionCallback/ compression failed.", e);
                }
                // notify listener that frame is ready
                captureManager.notifyFrameReady(bytesWritten,
                    captureManager.compressor.getCompressionType(),
                    actualScreenId);
                // reset frame flag to false, so one can't swap front/back
                // buffer until frame has been written!
                captureManager.frameReady = false;
            } else {
                Logger.logWarning(Logger.LogComponent.ScreenCapturing,
                    "ScreenCaptureManager/Dropping frame: requested screen id = " + requestedScreenId
                        + ", frame screenId = " + actualScreenId);
            }
        }

        // Always true, so the message counts as handled in every case, including dropped frames.
        return true;
    }
}
