/*
 * Runs after the bike list is fetched following a sensor replacement. It posts the sync task,
 * restarts continuous scanning, refreshes the sensor map, reads the new sensor and shows the
 * replacement success message. Unlike the install callback, it has no retry branch.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class ReplaceSuccessCallback implements
        DocumentHelper.ActionCallback {

    final ReplaceSuccessRunnable parent;


    ReplaceSuccessCallback(ReplaceSuccessRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onComplete() {
        parent.parent.parent.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
        parent.parent.parent.activity.refreshSensorMap(false);
        parent.parent.parent.activity.readSensor(parent.sensor);
        DialogHelper.showWarningInfo(parent.parent.parent.activity, parent.parent.parent.activity
                .getString(R.string.success_sensor_replace), parent.parent.parent.activity
                .getString(R.string.success_sensor_replace_msg), null);
    }


}
