/*
 * Runs after a direct deletion fails with a message: it closes the loading dialog and reopens the
 * release dialog for the callback's position and sensor address.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

class DeleteSensorErrorTask implements Runnable {
    final MidgetSyncCallback callback;
    final String message;

    DeleteSensorErrorTask(MidgetSyncCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        // The message is passed through as given, so the user sees the failure text and can try
        // the release again.
        callback.activity.showReleaseDialog(true, callback.position, message, callback.sensor.getBda());
    }
}
