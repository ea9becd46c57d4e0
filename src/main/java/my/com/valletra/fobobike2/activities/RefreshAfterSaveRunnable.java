/*
 * Runs on the UI thread when saving is forbidden. It dismisses the loading dialog, stops the scan
 * through BluetoothHelper.stopScan2 and calls the activity's logout.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class RefreshAfterSaveRunnable implements Runnable {
    final BikeSaveCallback callback;
    RefreshAfterSaveRunnable(BikeSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.stopScan2();
        if (callback.activity != null)
            callback.activity.logout();
    }
}
