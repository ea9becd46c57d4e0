/*
 * Shows an install failure on the UI thread. It closes the loading dialog and reopens the sensor
 * action dialog for the same position, passing true, the error status as the message and the
 * sensor's mac.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

class FailureTask implements Runnable {

    final FailureListener listener;
    final int position;
    final String message;
    final String mac;

    FailureTask(FailureListener failureListener, int position, String message, String mac) {
        this.listener = failureListener;
        this.position = position;
        this.message = message;
        this.mac = mac;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        this.listener.task.activity.showSensorActionDialog(true, this.position, this.message, this.mac);
    }
}
