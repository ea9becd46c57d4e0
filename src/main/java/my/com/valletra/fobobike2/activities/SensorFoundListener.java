package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.InstallationHelper;

class SensorFoundListener implements InstallationHelper.InstallListener {

    final NewSensorActivity activity;
    final int sensorIndex;

    SensorFoundListener(NewSensorActivity activity, int sensorIndex) {
        this.activity = activity;
        this.sensorIndex = sensorIndex;
    }

    @Override
    public void onInstalled(String result, int sensorIndex, Sensor sensor) {
        activity.runOnUiThread(new SensorUploadTask(this, sensor));
    }
}
