/*
 * Runs on the UI thread when a replacement reports done: it closes the loading dialog, stops the
 * scan and logs out the activity if one is held.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class ReplaceDoneRunnable implements Runnable {

    final ReplaceFailureListener parent;


    ReplaceDoneRunnable(ReplaceFailureListener parent) {
        this.parent = parent;
    }


    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.stopScan2();

        if (parent.parent.activity != null) {
            parent.parent.activity.logout();
        }
    }
}
