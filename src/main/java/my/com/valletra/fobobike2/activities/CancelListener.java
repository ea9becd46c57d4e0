/*
 * Cancel handler for the confirm dialog built by DuplicateSensorDialogTask. It closes that dialog
 * first, then has the owning activity post its sync task again and restarts continuous Bluetooth
 * scanning.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class CancelListener implements DialogInterface.OnClickListener {

    final DuplicateSensorDialogTask task;

    CancelListener(DuplicateSensorDialogTask duplicateSensorDialogTask) {
        this.task = duplicateSensorDialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogHelper.dismissConfirmDialog();
        this.task.callback.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
    }
}
