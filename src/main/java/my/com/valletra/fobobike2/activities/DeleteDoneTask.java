/*
 * Handles an unauthorized reply to the sensor save made by DeleteTask. It closes the loading
 * dialog, stops scanning and logs out, but only if the activity reference is still set.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class DeleteDoneTask implements Runnable {

    final DeleteCallback callback;

    DeleteDoneTask(DeleteCallback deleteCallback) {
        this.callback = deleteCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.stopScan2();
        if (this.callback.task.listener.listener.activity != null) {
            this.callback.task.listener.listener.activity.logout();
        }
    }
}
