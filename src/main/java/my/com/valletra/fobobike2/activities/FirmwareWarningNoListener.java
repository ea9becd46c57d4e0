/*
 * Handles the cancel choice of the outdated-firmware warning: it closes the confirm dialog, then
 * restarts the sync task and continuous scanning that SensorTypeCheckTask stopped.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class FirmwareWarningNoListener implements DialogInterface.OnClickListener {
    final SensorTypeCheckTask task;

    FirmwareWarningNoListener(SensorTypeCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        DialogHelper.dismissConfirmDialog();

        // Without these two calls, declining the warning would leave syncing and scanning off.
        task.listener.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
    }
}
