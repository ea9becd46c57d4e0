/*
 * Completes the bike list reload after the DeleteTask save succeeds. It closes the loading dialog
 * and shows the same message pair used by the error paths.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class DeleteSuccessAction implements DocumentHelper.ActionCallback {

    final DeleteSuccessTask task;

    DeleteSuccessAction(DeleteSuccessTask deleteSuccessTask) {
        this.task = deleteSuccessTask;
    }

    @Override
    public void onComplete() {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this.task.callback.task.listener.listener.activity, this.task.callback.task.listener.listener.activity.getString(2131886322), this.task.callback.task.listener.listener.activity.getString(2131886323), null);
        // postSyncTask and startScanContinuous undo the stopSyncTask and stopScan2 calls in
        // DeleteTask. The map is refreshed before the changed sensor is read, the same order used
        // by the error tasks.
        this.task.callback.task.listener.listener.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
        this.task.callback.task.listener.listener.activity.refreshSensorMap(false);
        this.task.callback.task.listener.listener.activity.readSensor(this.task.callback.sensor);
    }
}
