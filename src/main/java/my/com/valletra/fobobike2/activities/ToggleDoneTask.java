/*
 * Handles an unauthorized reply in the EnableSensorClickListener flow. It closes the loading
 * dialog, stops scanning and logs out if the activity is still set.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class ToggleDoneTask implements Runnable {

    final ToggleCallback callback;

    ToggleDoneTask(ToggleCallback toggleCallback) {
        this.callback = toggleCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.stopScan2();
        if (this.callback.listener.activity != null) {
            this.callback.listener.activity.logout();
        }
    }
}
