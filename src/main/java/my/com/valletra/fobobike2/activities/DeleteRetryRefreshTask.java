/*
 * Handles an unauthorized reply on the retry deletion path: the loading dialog is closed,
 * Bluetooth scanning is stopped and the user is logged out.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class DeleteRetryRefreshTask implements Runnable {
    final UploadCallback uploadCallback;

    DeleteRetryRefreshTask(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.stopScan2();
        // Logout is skipped when the listener's activity reference is null.
        if (uploadCallback.uploadTask.listener.activity != null) {
            uploadCallback.uploadTask.listener.activity.logout();
        }
    }
}
