/*
 * Handles an unauthorized reply to a direct deletion: it closes the loading dialog, stops
 * Bluetooth scanning and logs out if the activity is still referenced.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class DeleteSensorRefreshTask implements Runnable {
    final MidgetSyncCallback callback;

    DeleteSensorRefreshTask(MidgetSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.stopScan2();
        if (callback.activity != null) {
            callback.activity.logout();
        }
    }
}
