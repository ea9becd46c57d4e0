/*
 * Runs on the UI thread when the install reports onDone through FailureListener. It closes the
 * loading dialog, stops scanning and logs out if the activity is still set.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class DismissTask implements Runnable {

    final FailureListener listener;

    DismissTask(FailureListener failureListener) {
        this.listener = failureListener;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.stopScan2();
        if (this.listener.task.activity != null) {
            this.listener.task.activity.logout();
        }
    }
}
