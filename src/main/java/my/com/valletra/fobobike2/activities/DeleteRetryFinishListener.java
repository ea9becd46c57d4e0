/*
 * Handles the button on the deletion success dialog of the retry path. Scanning is restarted
 * first, then the activity either closes or resumes syncing, depending on whether any sensors
 * remain.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import app.document.BluetoothHelper;

class DeleteRetryFinishListener implements DialogInterface.OnClickListener {
    final DeleteRetryCompleteCallback completeCallback;

    DeleteRetryFinishListener(DeleteRetryCompleteCallback completeCallback) {
        this.completeCallback = completeCallback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        BluetoothHelper.startScanContinuous();
        // An empty sensorMap means the last sensor was deleted, so the activity finishes instead
        // of starting a sync with nothing to sync. With one or more sensors left, postSyncTask
        // resumes the normal cycle.
        if (completeCallback.retryTask.uploadCallback.uploadTask.listener.activity.sensorMap.size() == 0) {
            completeCallback.retryTask.uploadCallback.uploadTask.listener.activity.finish();
        } else {
            completeCallback.retryTask.uploadCallback.uploadTask.listener.activity.postSyncTask();
        }
    }
}
