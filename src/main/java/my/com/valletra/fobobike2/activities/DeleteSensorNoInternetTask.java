/*
 * Runs when a direct deletion has no network: it closes the loading dialog and reopens the release
 * dialog for the same position with the internet_not_available message.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class DeleteSensorNoInternetTask implements Runnable {
    final MidgetSyncCallback callback;

    DeleteSensorNoInternetTask(MidgetSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        callback.activity.showReleaseDialog(true, callback.position, callback.activity.getString(R.string.internet_not_available), callback.sensor.getBda());
    }
}
