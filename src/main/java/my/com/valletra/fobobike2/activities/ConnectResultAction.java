/*
 * Last step after a sensor installs. Once the bike list has been reloaded, it closes the loading
 * dialog and shows an info message naming the tire position. It then resumes sync and continuous
 * scanning, refreshes the sensor map and reads the new sensor.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class ConnectResultAction implements DocumentHelper.ActionCallback {

    final ConnectResultTask resultTask;

    ConnectResultAction(ConnectResultTask connectResultTask) {
        this.resultTask = connectResultTask;
    }

    @Override
    public void onComplete() {
        DialogHelper.dismissLoadingDialog();
        // The message is a format string filled with one label, built from the bike type
        // (converted from int to string) and the position. Every value is reached through the
        // chain ConnectResultTask, then ConnectListener, then ConnectSensorTask, then the
        // activity.
        DialogHelper.showWarningInfo(this.resultTask.listener.task.activity, String.format(this.resultTask.listener.task.activity.getString(2131887175), new Object[]{Sensor.getLabelOld(Bike.convertTypeIntToString(this.resultTask.listener.task.activity.bike.getBikeType()), this.resultTask.position, false)}), this.resultTask.listener.task.activity.getString(2131887172), null);
        this.resultTask.listener.task.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
        this.resultTask.listener.task.activity.refreshSensorMap(false);
        this.resultTask.listener.task.activity.readSensor(this.resultTask.sensor);
    }
}
