/*
 * Runs after the bike list is fetched following a successful install. It posts the sync task,
 * restarts continuous scanning, refreshes the sensor map and reads the new sensor. It then
 * advances a multi-sensor setup when retry is set, or shows a success message.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import my.com.valletra.fobobike2.R;

import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class InstallSuccessCallback implements
        DocumentHelper.ActionCallback {

    final InstallSuccessRunnable parent;


    InstallSuccessCallback(InstallSuccessRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onComplete() {
        parent.parent.parent.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
        parent.parent.parent.activity.refreshSensorMap(false);
        parent.parent.parent.activity.readSensor(parent.sensor);
        // In retry mode the installed count rises by one. Example: with expectedCount 2,
        // maxSensorCount goes from 0 to 1, and with processedCount 1 the sum is 2, so the resume
        // scan dialog opens. With processedCount 0 the sum is 1 and setup continues.
        if (parent.parent.parent.retry) {

            parent.parent.parent.activity.pendingPosition++;

            parent.parent.parent.activity.maxSensorCount++;
            Log.e("SensorActivity", "onListUpdate: installCounter = " + parent.parent.parent.activity.maxSensorCount + ", skipCounter = " + parent.parent.parent.activity.processedCount + " vs tireCount = " + parent.parent.parent.activity.expectedCount);
            if ((parent.parent.parent.activity.maxSensorCount + parent.parent.parent.activity.processedCount) == parent.parent.parent.activity.expectedCount) {
                parent.parent.parent.activity.showResumeScanDialog();
            } else {
                parent.parent.parent.activity.continueSensorSetup();
            }

        } else {
            DialogHelper.showWarningInfo(parent.parent.parent.activity, parent.parent.parent.activity
                    .getString(R.string.success_sensor_install), parent.parent.parent.activity.getString(R.string
                    .success_sensor_install_msg), null);
        }

    }


}
