/*
 * Removes a released sensor from every local store, keyed by its address: list and repost caches,
 * saved sensor, notification and scan filter. It then reloads the bike list, and
 * DeleteSensorCompleteCallback continues once that finishes.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.NotificationHelper;

class DeleteSensorTask implements Runnable {
    final MidgetSyncCallback callback;

    DeleteSensorTask(MidgetSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();


        // Clearing the repost cache as well means a failed earlier save cannot resend the deleted
        // sensor.
        CacheMemoryHelper.removeSensorFromList(callback.sensor.getBda());
        CacheMemoryHelper.removeSensorRepost(callback.sensor.getBda());

        Sensor.deleteSensor(callback.sensor.getBda());
        NotificationHelper.removeNotification(callback.sensor.getBda());
        // false removes the address from the Bluetooth filter, so this sensor stops being matched
        // during scans.
        BluetoothHelper.updateSensorFilter(callback.sensor.getBda(), false);
        // The completion callback refreshes the UI only after the bike list has been fetched
        // again.
        DocumentHelper.getBikeList(new DeleteSensorCompleteCallback(this));
    }
}
