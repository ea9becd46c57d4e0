/*
 * Sends each of the four release outcomes to the task listener's activity as a separate Runnable,
 * run through runOnUiThread. That call runs the Runnable at once when already on the UI thread,
 * and otherwise posts it there.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DocumentHelper;

class UploadCallback implements DocumentHelper.ActionCallback2 {
    final SensorUploadTask uploadTask;

    UploadCallback(SensorUploadTask uploadTask) {
        this.uploadTask = uploadTask;
    }

    @Override
    public void onError2(String msg) {
        // The error text is handed on to the Runnable together with this callback.
        uploadTask.listener.activity.runOnUiThread(new DeleteRetryErrorTask(this, msg));
    }

    @Override
    public void onUnauthorized() {
        uploadTask.listener.activity.runOnUiThread(new DeleteRetryRefreshTask(this));
    }

    @Override
    public void onNoInternetConnection() {
        uploadTask.listener.activity.runOnUiThread(new DeleteRetryNoInternetTask(this));
    }

    @Override
    public void onSuccess() {
        uploadTask.listener.activity.runOnUiThread(new DeleteRetryTask(this));
    }
}
