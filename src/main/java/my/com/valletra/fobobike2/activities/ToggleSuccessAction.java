/*
 * Finishes the EnableSensorClickListener flow after the bike list reload. It closes the loading
 * dialog, shows the same message pair as the error paths and resumes sync and continuous scanning.
 * The sensor map is refreshed before the saved sensor is read back, the same order used by the
 * other result tasks.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class ToggleSuccessAction implements DocumentHelper.ActionCallback {

    final ToggleSuccessTask task;

    ToggleSuccessAction(ToggleSuccessTask toggleSuccessTask) {
        this.task = toggleSuccessTask;
    }

    @Override
    public void onComplete() {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this.task.callback.listener.activity, this.task.callback.listener.activity.getString(2131886345), this.task.callback.listener.activity.getString(2131886346), null);
        this.task.callback.listener.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
        this.task.callback.listener.activity.refreshSensorMap(false);
        this.task.callback.listener.activity.readSensor(this.task.callback.sensor);
    }
}
