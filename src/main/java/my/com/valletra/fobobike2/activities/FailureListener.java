/*
 * Error side of the install started by ConnectSensorTask. onError posts a FailureTask with the
 * status, address and position, while onDone posts a DismissTask that ends in logout.
 */
package my.com.valletra.fobobike2.activities;

import app.document.InstallationHelper;

class FailureListener implements InstallationHelper.InstallErrorListener {

    final ConnectSensorTask task;

    FailureListener(ConnectSensorTask connectSensorTask) {
        this.task = connectSensorTask;
    }

    @Override
    public void onError(String status, String bda, int position) {
        this.task.activity.runOnUiThread(new FailureTask(this, position, status, bda));
    }

    @Override
    public void onDone() {
        this.task.activity.runOnUiThread(new DismissTask(this));
    }
}
