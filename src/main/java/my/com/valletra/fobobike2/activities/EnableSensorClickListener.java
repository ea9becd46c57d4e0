/*
 * Turns the sensor at position in NewSensorActivity back on from a dialog click. It stops scanning
 * and syncing, then shows a loading dialog. It sets the new status and alert type and puts the
 * sensor into the activity's map and the cache. Last, it saves the sensor's document, and
 * ToggleCallback takes the result.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class EnableSensorClickListener implements DialogInterface.OnClickListener {

    final NewSensorActivity activity;
    final int position;

    EnableSensorClickListener(NewSensorActivity activity2, int position2) {
        this.activity = activity2;
        this.position = position2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BluetoothHelper.stopScan2();
        this.activity.stopSyncTask();
        DialogHelper.dismissConfirmDialog();
        DialogHelper.showLoadingDialog(this.activity, this.activity.getString(2131886995), this.activity.getString(2131886348));
        // The position must have a Sensor in sensorMap.
        Sensor sensor = (Sensor) this.activity.sensorMap.get(this.position);
        sensor.getBda();
        boolean gainOrLostSensor = false;
        // Status 3 becomes 2, and any other status becomes 1. For example, a sensor at 3 is set to
        // 2, and one at 0 is set to 1.
        if (sensor.getStatus() == 3) {
            gainOrLostSensor = true;
        }
        if (gainOrLostSensor) {
            sensor.setStatus(2);
        } else {
            sensor.setStatus(1);
        }
        sensor.setAlertType(Sensor.checkAlertType(sensor));
        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
        this.activity.sensorMap.put(this.position, sensor);
        // The map and the cache hold the new state before the save starts, and ToggleCallback
        // receives both this listener and the sensor.
        CacheMemoryHelper.storeSensor(sensor);
        DocumentHelper.saveSensorDocument(sensor, false, new ToggleCallback(this, sensor));
    }
}
