/*
 * Turns the two app-over-lock options of a hosting activity into window flags and a keyguard
 * dismiss request. Both methods do nothing when both options are false: one returns 0 and the
 * other makes no request. Either option turns the screen on, while only showWhenLocked adds the
 * show-when-locked flag. The keyguard is dismissed only when the device is not locked.
 */
package com.bosch.myspin.serversdk.appoverlock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import com.bosch.myspin.serversdk.utils.Logger;

public class AppOverLockScreenFeature$Configurator {
    @TargetApi(Build.VERSION_CODES.O)
    @SuppressLint("ObsoleteSdkInt")
    public static void dismissKeyguard(Activity hostingActivity, boolean turnScreenOnAndDismissKeyguard,
                                boolean showWhenLocked) {
        Logger.logDebug(AppOverLockState.logComponent, "AppOverLockScreenFeature.Configurator/dismissKeyguard() called with: activity = [" + hostingActivity + "], turnScreenOnAndDismissKeyguard = [" + turnScreenOnAndDismissKeyguard + "], showWhenLocked = [" + showWhenLocked + "]");
        // Either option alone is enough to try dismissing the keyguard.
        if (turnScreenOnAndDismissKeyguard || showWhenLocked) {
            final KeyguardManager keyguardManager =
                (KeyguardManager) hostingActivity.getSystemService(Context.KEYGUARD_SERVICE);
            if ((keyguardManager != null) && (!keyguardManager.isDeviceLocked())) {
                // Only a keyguard that needs no credentials is dismissed
                keyguardManager.requestDismissKeyguard(hostingActivity, new LockScreenDismissCallback());
            }
        }
    }
    /**
     * Worked cases: (true, false) yields only FLAG_TURN_SCREEN_ON; (false, true) and (true, true)
     * yield FLAG_TURN_SCREEN_ON | FLAG_SHOW_WHEN_LOCKED; (false, false) yields 0.
     */
    public static int getAppOverLockScreenFlags(boolean turnScreenOnAndDismissKeyguard, boolean showWhenLocked) {
        Logger.logDebug(AppOverLockState.logComponent, "AppOverLockScreenFeature.Configurator/getAppOverLockScreenFlags() called with: turnScreenOnAndDismissKeyguard = [" + turnScreenOnAndDismissKeyguard + "], showWhenLocked = [" + showWhenLocked + "]");
        int flags = 0;
        if (turnScreenOnAndDismissKeyguard || showWhenLocked) {
            flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }
        if (showWhenLocked) {
            flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }
        return flags;
    }
}
