/*
 * Handles the no-connection outcome of the DeleteTask save. It runs the same steps as
 * DeleteErrorTask, storing the sensor for repost first and showing the same pair of strings.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;

class DeleteNoNetworkTask implements Runnable {

    final DeleteCallback callback;

    DeleteNoNetworkTask(DeleteCallback deleteCallback) {
        this.callback = deleteCallback;
    }

    @Override
    public void run() {
        CacheMemoryHelper.storeSensorRepost(this.callback.sensor);
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this.callback.task.listener.listener.activity, this.callback.task.listener.listener.activity.getString(2131886322), this.callback.task.listener.listener.activity.getString(2131886323), null);
        // Restarts the sync task and continuous scanning that DeleteTask stopped before saving.
        // The sensor map is refreshed before the changed sensor is read back.
        this.callback.task.listener.listener.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
        this.callback.task.listener.listener.activity.refreshSensorMap(false);
        this.callback.task.listener.listener.activity.readSensor(this.callback.sensor);
    }
}
