/*
 * Handles a failed save in the DeleteTask flow. The sensor is stored for a later repost, then the
 * dialog, sync, scanning and sensor map are restored with the same steps and strings as a
 * successful save.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;

class DeleteErrorTask implements Runnable {

    final DeleteCallback callback;

    DeleteErrorTask(DeleteCallback deleteCallback) {
        this.callback = deleteCallback;
    }

    @Override
    public void run() {
        // This runs before any UI step, so the sensor is already stored for repost even if a later
        // call throws.
        CacheMemoryHelper.storeSensorRepost(this.callback.sensor);
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this.callback.task.listener.listener.activity, this.callback.task.listener.listener.activity.getString(2131886322), this.callback.task.listener.listener.activity.getString(2131886323), null);
        // DeleteTask stopped sync and scanning before the save, so both are restarted here.
        this.callback.task.listener.listener.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
        this.callback.task.listener.listener.activity.refreshSensorMap(false);
        this.callback.task.listener.listener.activity.readSensor(this.callback.sensor);
    }
}
