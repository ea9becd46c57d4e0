/*
 * Receives the result of the sensor save made in the EnableSensorClickListener flow and posts each
 * outcome to the UI thread as its own task. An error or a lost connection stores the sensor for
 * repost, success reloads the bike list, and an unauthorized reply logs out.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.DocumentHelper;

class ToggleCallback implements DocumentHelper.ActionCallback2 {

    final EnableSensorClickListener listener;
    final Sensor sensor;

    ToggleCallback(EnableSensorClickListener toggleDialogListener, Sensor sensor2) {
        this.listener = toggleDialogListener;
        this.sensor = sensor2;
    }

    @Override
    public void onError2(String errorMsg) {
        this.listener.activity.runOnUiThread(new ToggleErrorTask(this));
    }

    @Override
    public void onUnauthorized() {
        this.listener.activity.runOnUiThread(new ToggleDoneTask(this));
    }

    @Override
    public void onNoInternetConnection() {
        this.listener.activity.runOnUiThread(new ToggleNoNetworkTask(this));
    }

    @Override
    public void onSuccess() {
        this.listener.activity.runOnUiThread(new ToggleSuccessTask(this));
    }
}
