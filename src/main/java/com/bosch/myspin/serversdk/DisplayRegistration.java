/*
 * Holds what a display needs: a DisplayManager that must not be null, a posting Handler and a weak
 * reference to the ViewManager.
 */
package com.bosch.myspin.serversdk;

import android.hardware.display.DisplayManager;
import android.os.Handler;

import java.lang.ref.WeakReference;

public final class DisplayRegistration implements ViewHookMarker {
  public final WeakReference viewManagerRef;
  public final Handler handler;
  public final DisplayManager displayManager;

  public DisplayRegistration(DisplayManager displayManager, ViewManager viewManager,
                      Handler handler) {
    if (displayManager == null) {
      // Fails at construction so a missing display manager shows up here rather than at first use.
      throw new IllegalStateException("Dispaly manager shouldn't be null");
    }
    // The weak reference lets the ViewManager be garbage-collected even while this registration is
    // alive.
    this.viewManagerRef = new WeakReference(viewManager);
    this.handler = handler;
    this.displayManager = displayManager;
  }

}
