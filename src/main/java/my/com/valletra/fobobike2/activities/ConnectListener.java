/*
 * Receives the success callback of the sync started by ConnectSensorTask and reposts it to the
 * activity's UI thread as a ConnectResultTask that carries the position and sensor.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.InstallationHelper;

class ConnectListener implements InstallationHelper.InstallListener {

    final ConnectSensorTask task;

    ConnectListener(ConnectSensorTask connectSensorTask) {
        this.task = connectSensorTask;
    }

    @Override
    public void onInstalled(String mac, int position, Sensor sensor) {
        task.activity.runOnUiThread(new ConnectResultTask(this, position, sensor));
    }
}
