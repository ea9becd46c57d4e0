/*
 * Writes the mode into the given LayoutParams as is, with no check of the value; a null
 * layoutParams throws.
 */
package com.bosch.myspin.serversdk;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
