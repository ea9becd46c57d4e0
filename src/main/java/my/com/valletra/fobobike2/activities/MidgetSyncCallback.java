/*
 * Sends each outcome of a DocumentHelper action for one sensor at a list position to its own
 * delete task on the activity's UI thread: success, no internet connection, unauthorized, or an
 * error.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.DocumentHelper;

class MidgetSyncCallback implements DocumentHelper.ActionCallback2 {
    final NewSensorActivity activity;
    final Sensor sensor;
    final int position;

    MidgetSyncCallback(NewSensorActivity activity, Sensor sensor, int position) {
        this.activity = activity;
        this.sensor = sensor;
        this.position = position;
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new DeleteSensorTask(this));
    }

    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new DeleteSensorNoInternetTask(this));
    }

    @Override
    public void onUnauthorized() {
        activity.runOnUiThread(new DeleteSensorRefreshTask(this));
    }

    @Override
    public void onError2(String message) {
        // Only the error outcome carries a message, and that message is passed into the error
        // task.
        activity.runOnUiThread(new DeleteSensorErrorTask(this, message));
    }
}
