/*
 * Receives the result of the sensor document save made by DeleteTask and posts each outcome to the
 * UI thread as its own task. An error or a lost connection stores the sensor for repost. Success
 * reloads the bike list. An unauthorized reply ends in logout.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.DocumentHelper;

class DeleteCallback implements DocumentHelper.ActionCallback2 {

    final DeleteTask task;
    final Sensor sensor;

    DeleteCallback(DeleteTask deleteTask, Sensor sensor2) {
        this.task = deleteTask;
        this.sensor = sensor2;
    }

    @Override
    public void onError2(String errorMsg) {
        this.task.listener.listener.activity.runOnUiThread(new DeleteErrorTask(this));
    }

    @Override
    public void onUnauthorized() {
        this.task.listener.listener.activity.runOnUiThread(new DeleteDoneTask(this));
    }

    @Override
    public void onNoInternetConnection() {
        this.task.listener.listener.activity.runOnUiThread(new DeleteNoNetworkTask(this));
    }

    @Override
    public void onSuccess() {
        this.task.listener.listener.activity.runOnUiThread(new DeleteSuccessTask(this));
    }
}
