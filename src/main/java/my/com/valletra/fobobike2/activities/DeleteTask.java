/*
 * Changes the status of the sensor at the chosen position. It pauses scanning and sync, shows a
 * loading dialog, updates the sensor in the activity's map and in the cache, then saves its
 * document with DeleteCallback receiving the reply.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class DeleteTask implements Runnable {

    final DeleteConfirmListener listener;

    DeleteTask(DeleteConfirmListener deleteConfirmListener) {
        this.listener = deleteConfirmListener;
    }

    @Override
    public void run() {
        // Sync and scanning are restarted by the error, no-network and success paths. The
        // unauthorized path logs out instead.
        BluetoothHelper.stopScan2();
        this.listener.listener.activity.stopSyncTask();
        DialogHelper.dismissWarningInfo();
        DialogHelper.showLoadingDialog(this.listener.listener.activity, this.listener.listener.activity.getString(2131886991), this.listener.listener.activity.getString(2131886328));
        // Assumes the map has an entry at this position; a missing entry gives null, and getStatus
        // then throws.
        Sensor sensor = (Sensor) this.listener.listener.activity.sensorMap.get(this.listener.listener.position);
        boolean gainOrLostSensor = false;
        // Status 2 becomes 3, and every other status becomes 0. For example, a sensor at 1 ends at
        // 0.
        if (sensor.getStatus() == 2) {
            gainOrLostSensor = true;
        }
        if (gainOrLostSensor) {
            sensor.setStatus(3);
        } else {
            sensor.setStatus(0);
        }
        // The alert type is recomputed after the status changes, so the check sees the new status.
        sensor.setAlertType(Sensor.checkAlertType(sensor));
        // Raising the timestamp by one, for example from 1000 to 1001, gives the changed record a
        // later value than it had before.
        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
        this.listener.listener.activity.sensorMap.put(this.listener.listener.position, sensor);
        CacheMemoryHelper.storeSensor(sensor);
        DocumentHelper.saveSensorDocument(sensor, false, new DeleteCallback(this, sensor));
    }
}
