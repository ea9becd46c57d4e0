/*
 * Passes each installed sensor, together with the position this listener was made for, to a
 * SensorUploadTask that runs on the activity's UI thread.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.InstallationHelper;

class SensorSyncListener implements InstallationHelper.InstallListener {

    final NewSensorActivity activity;
    final int position;

    SensorSyncListener(NewSensorActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onInstalled(String result, int sensorIndex, Sensor sensor) {
        activity.runOnUiThread(new SensorUploadTask(this, sensor));
    }
}
