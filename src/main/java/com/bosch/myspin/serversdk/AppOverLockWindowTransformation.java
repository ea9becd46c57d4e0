/*
 * Applies and reverts the window flags for the app-over-lock-screen mode held by an
 * AppOverLockState. transformWindow first copies the window's current attributes into the caller's
 * LayoutParams as a backup, then adds the flags computed from the state's mode and options.
 * restoreWindow computes the same flag mask again and puts back only those bits from the backup.
 * Both methods need the state to be initialized, and restoreWindow depends on transformWindow
 * having filled the same LayoutParams first.
 */
package com.bosch.myspin.serversdk;

import android.view.Window;
import android.view.WindowManager;

import com.bosch.myspin.serversdk.appoverlock.AppOverLockConfig;
import com.bosch.myspin.serversdk.appoverlock.AppOverLockScreenFeature$Configurator;
import com.bosch.myspin.serversdk.appoverlock.AppOverLockState;
import com.bosch.myspin.serversdk.utils.Logger;

public final class AppOverLockWindowTransformation implements GroupRideListener {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;

    /**
     * Shared state read on every transform and restore; its config is read only after its
     * initialized flag has been checked.
     */
    public final AppOverLockState feature;

    public AppOverLockWindowTransformation(AppOverLockState appOverLockState) {
        feature = appOverLockState;
    }

    @Override
    public void onGroupSizeChanged(int size, int lastSentSize) {
        // Unused by this implementation
    }

    @Override
    public void transformWindow(Window window, WindowManager.LayoutParams originalLayoutParams) {
        if (window != null) {
            Logger.logDebug(logComponent, "OverLockWindowTransformation/onTransformWindow" +
                    " window flags to backup " + window.getAttributes().flags);
            // The backup must come before addFlags, or restore would read back the transformed
            // flags; originalLayoutParams must be non-null here, because only window is checked in
            // this method.
            originalLayoutParams.copyFrom(window.getAttributes());
            // The check runs after the backup, so if it throws, the LayoutParams already hold the
            // copy while the window itself is still unchanged.
            if (!feature.initialized) {
                throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using getAppOverLockScreenFlags");
            }
            AppOverLockConfig config = feature.config;
            window.addFlags(AppOverLockScreenFeature$Configurator.getAppOverLockScreenFlags(config.mode, config.options));
            Logger.logDebug(logComponent, "OverLockWindowTransformation/onTransformWindow" +
                    " transformed window flags " + window.getAttributes().flags);
        } else {
            Logger.logWarning(logComponent, "OverLockWindowTransformation/onTransformWindow" +
                    "(Window: " + window + "LayoutParams: " + originalLayoutParams + ")");
        }
    }

    @Override
    public void restoreWindow(Window window, WindowManager.LayoutParams originalLayoutParams) {
        if (window != null && originalLayoutParams != null) {
            if (!feature.initialized) {
                throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using getAppOverLockScreenFlags");
            }
            AppOverLockConfig config = feature.config;
            int overlockFlags = AppOverLockScreenFeature$Configurator.getAppOverLockScreenFlags(config.mode, config.options);
            // Keeps only the over-lock bits from the backup, for example mask 0b0110 with backup
            // 0b0011 gives 0b0010; setFlags then sets bit 1, clears bit 2 and leaves every bit
            // outside the mask as the window has it.
            int newFlags = (originalLayoutParams.flags) & overlockFlags;
            window.setFlags(newFlags, overlockFlags);
            Logger.logDebug(logComponent, "OverLockWindowTransformation/onTransformWindow" +
                    " restored window flags " + window.getAttributes().flags);
        } else {
            Logger.logWarning(logComponent, "OverLockWindowTransformation/onRestoreWindow" +
                    "(Window: " + window + "LayoutParams: " + originalLayoutParams + ")");
        }
    }
}
