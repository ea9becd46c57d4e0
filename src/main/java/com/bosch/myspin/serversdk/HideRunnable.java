/*
 * Runnable that calls dimScreen(false) on its SwipeOverlayController when it runs.
 */
package com.bosch.myspin.serversdk;

public final class HideRunnable implements Runnable {
  public final SwipeOverlayController owner;

  public HideRunnable(SwipeOverlayController owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.dimScreen(false);
  }
}
