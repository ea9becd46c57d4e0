/*
 * Forwards view-tree draws to its ViewCapturer. While the capturer is ready, each draw posts a
 * capture.
 */
package com.bosch.myspin.serversdk;

import android.view.ViewTreeObserver;

public final class ViewDrawListener implements ViewTreeObserver.OnDrawListener {

  public final ViewCapturer capturer;

  public ViewDrawListener(ViewCapturer capturer) {
    this.capturer = capturer;
  }

  @Override public final void onDraw() {
    // A pending dirty flag means a capture is already owed, so further draws are ignored.
    if (capturer.dirty) return;
    if (capturer.ready) {
      capturer.handler.post(new CaptureRunnable(capturer));
    } else {
      // Records the missed draw until the capturer becomes ready.
      capturer.dirty = true;
    }
  }
}
