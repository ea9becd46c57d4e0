/*
 * Applies a sensor replacement on the UI thread. The old address is dropped from both cache lists,
 * the stored sensors and the scan filter. The new address is then added to the filter and sensor
 * list, and the bike list is fetched with a ReplaceSuccessCallback.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.NotificationHelper;

class ReplaceSuccessRunnable implements Runnable {

    final ReplaceSuccessListener parent;
    final String oldAddress;
    final String newAddress;
    final Sensor sensor;


    ReplaceSuccessRunnable(ReplaceSuccessListener parent, String oldAddress, String newAddress, Sensor sensor) {
        this.parent = parent;
        this.oldAddress = oldAddress;
        this.newAddress = newAddress;
        this.sensor = sensor;
    }


    @Override
    public void run() {
        Log.e("SensorActivity", "run: success replace " + oldAddress + " with " + newAddress);
        DialogHelper.dismissLoadingDialog();
        CacheMemoryHelper.removeSensorFromList(oldAddress);
        CacheMemoryHelper.removeSensorRepost(oldAddress);
        Sensor.deleteSensor(oldAddress);
        // The notification is looked up by the sensor's own BDA, not by oldAddress.
        NotificationHelper.removeNotification(sensor.getBda());
        BluetoothHelper.updateSensorFilter(oldAddress, false);
        BluetoothHelper.updateSensorFilter(newAddress, true);
        Sensor.putSensorList(newAddress, sensor);
        DocumentHelper.getBikeList(new ReplaceSuccessCallback(this));

    }

}
