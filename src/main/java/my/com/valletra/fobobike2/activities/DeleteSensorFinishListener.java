/*
 * Handles the button on the direct deletion success dialog: Bluetooth scanning resumes, then the
 * activity closes if no sensors remain, or otherwise restarts syncing.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import app.document.BluetoothHelper;

class DeleteSensorFinishListener implements DialogInterface.OnClickListener {
    final DeleteSensorCompleteCallback completeCallback;

    DeleteSensorFinishListener(DeleteSensorCompleteCallback completeCallback) {
        this.completeCallback = completeCallback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        BluetoothHelper.startScanContinuous();
        // With zero sensors left, finish() closes the screen rather than posting a sync over an
        // empty map; any remaining sensor keeps the activity open through postSyncTask.
        if (completeCallback.task.callback.activity.sensorMap.size() == 0) {
            completeCallback.task.callback.activity.finish();
        } else {
            completeCallback.task.callback.activity.postSyncTask();
        }
    }
}
