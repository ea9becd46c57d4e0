/*
 * Acts on the install result choice. With firstFlag set it restarts continuous scanning and
 * dismisses the dialog. Otherwise it counts one more processed sensor and either sets
 * pendingPosition to 5 or advances it and checks whether every expected sensor is handled.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;
import android.util.Log;

import app.document.BluetoothHelper;

class InstallResultRunnable implements Runnable {

    final InstallResultClickListener parent;
    final DialogInterface dialog;


    InstallResultRunnable(InstallResultClickListener parent, DialogInterface dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }


    @Override
    public void run() {
        if (parent.firstFlag) {
            BluetoothHelper.startScanContinuous();
            dialog.dismiss();
        } else {
            parent.activity.processedCount++;
            if (!parent.secondFlag) {
                parent.activity.pendingPosition = 5;
                parent.activity.continueSensorSetup();
            } else {
                parent.activity.pendingPosition++;
                Log.e("SensorActivity", "run: installCounter = " + parent.activity.maxSensorCount + ", skipCounter = " + parent.activity.processedCount + " vs tireCount = " + parent.activity.expectedCount);
                // Example: maxSensorCount 1, processedCount 1 after the increment and
                // expectedCount 2 give 1 + 1 == 2, so the resume dialog opens. With maxSensorCount
                // 0, setup continues even if processedCount alone equals expectedCount.
                if (parent.activity.maxSensorCount > 0 && (parent.activity.maxSensorCount + parent.activity.processedCount) == parent.activity.expectedCount) {
                    parent.activity.showResumeScanDialog();
                } else {
                    parent.activity.continueSensorSetup();
                }
            }
        }

    }

}
