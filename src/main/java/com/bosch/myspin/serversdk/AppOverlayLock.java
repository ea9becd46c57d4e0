/*
 * Bundles two CallbackHolder instances: one wrapping the AppOverLockState passed in, and one
 * wrapping a fresh InteractionCallback created for each instance.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.appoverlock.AppOverLockState;

public final class AppOverlayLock {
  public final CallbackHolder appLockState;
  public final CallbackHolder lockState = new CallbackHolder(new InteractionCallback());

  public AppOverlayLock(AppOverLockState appLockWindowTransformation) {
    appLockState = new CallbackHolder(new AppOverLockWindowTransformation(appLockWindowTransformation));
  }
}
