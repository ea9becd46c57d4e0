/*
 * Runnable that calls dimScreen(true) on its SwipeOverlayController when it runs.
 */
package com.bosch.myspin.serversdk;

public final class ShowRunnable implements Runnable {
  public final SwipeOverlayController owner;

  public ShowRunnable(SwipeOverlayController owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.dimScreen(true);
  }

}
