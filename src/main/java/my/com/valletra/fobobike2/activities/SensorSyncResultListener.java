/*
 * Receives a release error from InstallationHelper and hands its title and message, with this
 * listener's activity and sensor index, to a SensorStatusTask run on NewSensorActivity's UI
 * thread.
 */
package my.com.valletra.fobobike2.activities;

import app.document.InstallationHelper;

class SensorSyncResultListener implements InstallationHelper.ReleaseListener {

    final NewSensorActivity activity;
    final int sensorIndex;

    SensorSyncResultListener(NewSensorActivity activity, int sensorIndex) {
        this.activity = activity;
        this.sensorIndex = sensorIndex;
    }

    @Override
    public void onError(String title, String message, int sensorIndex) {
        activity.runOnUiThread(new SensorStatusTask(this, title, message));
    }
}
