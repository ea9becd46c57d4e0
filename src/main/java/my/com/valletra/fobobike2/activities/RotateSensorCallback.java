/*
 * Receives the result of saving a rotation for one sensor position. Success reloads the bike list
 * and continues in RotateCompleteCallback; no connection, unauthorized and error each post the
 * matching task to the activity's UI thread.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import app.document.DocumentHelper;

class RotateSensorCallback implements DocumentHelper.ActionCallback2 {
    final NewSensorActivity activity;
    final int position;

    RotateSensorCallback(NewSensorActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onSuccess() {
        Log.e("Rotate", "Successful");
        // Unlike the other three outcomes, this path is not posted to the UI thread here; the bike
        // list reload starts directly from this callback.
        DocumentHelper.getBikeList(new RotateCompleteCallback(this));
    }

    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new RotateNoInternetTask(this));
    }

    @Override
    public void onUnauthorized() {
        activity.runOnUiThread(new RotateFinishTask(this));
    }

    @Override
    public void onError2(String message) {
        // The message is handed to RotateFailureTask, which logs it and shows a fixed failure
        // string.
        activity.runOnUiThread(new RotateFailureTask(this, message));
    }
}
