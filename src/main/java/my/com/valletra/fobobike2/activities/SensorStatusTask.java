/*
 * A Runnable that closes the loading dialog and then asks the listener's activity to show the
 * release dialog for listener.sensorIndex, with the given title and message.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

class SensorStatusTask implements Runnable {

    final SensorSyncResultListener listener;
    final String title;
    final String message;

    SensorStatusTask(SensorSyncResultListener listener, String title, String message) {
        this.listener = listener;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // The loading dialog is closed first, so the release dialog is not shown underneath it.
        DialogHelper.dismissLoadingDialog();
        listener.activity.showReleaseDialog(true, listener.sensorIndex, this.title, this.message);
    }
}
