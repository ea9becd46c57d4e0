/*
 * Forwards install progress counts from InstallationHelper to the UI thread, posting one
 * ProgressTask per callback.
 */
package my.com.valletra.fobobike2.activities;

import app.document.InstallationHelper;

class ProgressListener implements InstallationHelper.ProgressListener {

    final ConnectSensorTask task;

    ProgressListener(ConnectSensorTask connectSensorTask) {
        this.task = connectSensorTask;
    }

    @Override
    public void onProgress(int current, int total) {
        task.activity.runOnUiThread(new ProgressTask(this, current, total));
    }
}
