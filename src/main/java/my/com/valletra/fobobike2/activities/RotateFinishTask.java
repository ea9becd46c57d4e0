/*
 * Handles an unauthorized reply to a rotation: it closes the loading dialog, stops Bluetooth
 * scanning and logs out when the activity reference is not null.
 */
package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class RotateFinishTask implements Runnable {
    final RotateSensorCallback callback;

    RotateFinishTask(RotateSensorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        // stop ble scan
        BluetoothHelper.stopScan2();
        if (callback.activity != null) {
            callback.activity.logout();
        }
    }
}
