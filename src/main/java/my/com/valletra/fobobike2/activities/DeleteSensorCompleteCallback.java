/*
 * Finishes the direct sensor deletion once the bike list has reloaded: the activity's sensor map
 * is refreshed and a success dialog is shown, with DeleteSensorFinishListener handling its button.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;
import app.document.DocumentHelper;

class DeleteSensorCompleteCallback implements DocumentHelper.ActionCallback {
    final DeleteSensorTask task;

    DeleteSensorCompleteCallback(DeleteSensorTask task) {
        this.task = task;
    }

    @Override
    public void onComplete() {
        // The refresh comes before the dialog so that the finish listener checks the updated
        // sensorMap size.
        task.callback.activity.refreshSensorMap(true);
        DialogHelper.showWarningInfo(task.callback.activity, task.callback.activity.getString(R.string.success), task.callback.activity.getString(R.string.sensor_deleted), new DeleteSensorFinishListener(this));
    }
}
