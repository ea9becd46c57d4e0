/*
 * Mutable app-over-lock state: a weak activity reference that starts empty, the lock-screen
 * configuration, and an enabled flag that defaults to false.
 */
package com.bosch.myspin.serversdk.appoverlock;

import android.app.Activity;

import com.bosch.myspin.serversdk.utils.Logger;

import java.lang.ref.WeakReference;

public final class AppOverLockState {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.AppOverLockScreen;
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public AppOverLockConfig lockScreenState = new AppOverLockConfig();
    public boolean featureEnabled;
}
