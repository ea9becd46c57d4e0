/*
 * Runnable that captures one frame from its ViewCapturer, provided the capturer is ready.
 */
package com.bosch.myspin.serversdk;

public final class CaptureRunnable implements Runnable {
  public final ViewCapturer capturer;

  public CaptureRunnable(ViewCapturer capturer) {
    this.capturer = capturer;
  }

  @Override
  public final void run() {
    // Returns without capturing while setup is not done, because the frame buffers may not exist
    // yet.
    if (!capturer.ready) return;
    capturer.captureFrame();
  }
}
