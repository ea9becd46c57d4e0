/*
 * Runs after a rotation succeeds and the bike list has been reloaded. It reloads the bike,
 * recomputes each sensor's alert type and, for any sensor whose type changed, stores it and saves
 * its document with AlertUpdateCallback for failures. It then closes the loading dialog, reports
 * success, refreshes the sensor map and restarts continuous scanning.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class RotateCompleteCallback implements DocumentHelper.ActionCallback {
    final RotateSensorCallback callback;

    RotateCompleteCallback(RotateSensorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        // The bike is reloaded by id because the rotation changes sensor placement, so the copy
        // held by the activity is out of date.
        callback.activity.bike = Bike.getInstance(callback.activity.bikeId);
        if (callback.activity.bike != null) {
            // A missing bike, or one with no sensors, skips the alert check, but the success
            // dialog, refresh and scan restart below still run.
            if (callback.activity.bike.getSensors() != null && callback.activity.bike.getSensors().size() > 0) {
                //check sensor again
                for (String bda : callback.activity.bike.getSensors().values()) {
                    Sensor sensor = Sensor.getInstance(bda);
                    int oldAlertType = sensor.getAlertType();
                    // checkAlertType recomputes the alert type from the sensor's current state,
                    // and it is compared with the stored value.
                    int alertType = Sensor.checkAlertType(sensor);

                    Log.e("SensorActivity", "run: checkAlert after rotate, old = " + oldAlertType + " vs new = " + alertType);
                    if (alertType != oldAlertType) {
                        sensor.setAlertType(alertType);
                        //then update!
                        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1L);
                        CacheMemoryHelper.storeSensor(sensor);
                        // false is passed through to saveSensorDocument. If the save fails or has
                        // no connection, AlertUpdateCallback queues the sensor to be sent again.
                        DocumentHelper.saveSensorDocument(sensor, false, new AlertUpdateCallback(this, sensor));
                    }
                }
            }

        }
        // The dialog and refresh do not depend on the outcome of the saves started above.
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.rotate_success), callback.activity.getString(R.string.sensor_updated), null);

        //now refresh again!
        callback.activity.refreshSensorMap(true);
        BluetoothHelper.startScanContinuous();
    }
}
