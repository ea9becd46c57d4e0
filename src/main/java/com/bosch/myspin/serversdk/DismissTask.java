/*
 * Runnable that finds the overlay controller stored for an activity in the manager's
 * connectedWindows map, dismisses it and drops the entry; it does nothing if no entry exists.
 */
package com.bosch.myspin.serversdk;

import android.app.Activity;

import com.bosch.myspin.serversdk.utils.Logger;

public final class DismissTask implements Runnable {
    public final SessionConfig manager;
    public final Activity activity;

    public DismissTask(SessionConfig manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void run() {
        Logger.logDebug(SessionConfig.log, "MySpinConnectedWindowManager/dismiss");
        // The map value is cast to SwipeOverlayController; the entry is removed only after dismiss
        // has run.
        SwipeOverlayController connectedWindow = (SwipeOverlayController) manager.connectedWindows.get(activity);
        if (connectedWindow != null) {
            connectedWindow.dismiss();
            manager.connectedWindows.remove(activity);
        }
    }
}
