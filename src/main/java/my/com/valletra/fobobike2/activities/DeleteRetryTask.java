/*
 * Deletes a sensor locally after the retry path confirms the release, then reloads the bike list.
 * Cache entries, the stored sensor, its notification and its Bluetooth filter entry are all
 * removed by sensor address before DocumentHelper.getBikeList runs.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.NotificationHelper;

class DeleteRetryTask implements Runnable {
    final UploadCallback uploadCallback;

    DeleteRetryTask(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();

        // Both the sensor list and the repost queue are cleared, so a pending repost cannot bring
        // the deleted sensor back.
        CacheMemoryHelper.removeSensorFromList(uploadCallback.uploadTask.sensor.getBda());
        CacheMemoryHelper.removeSensorRepost(uploadCallback.uploadTask.sensor.getBda());

        Sensor.deleteSensor(uploadCallback.uploadTask.sensor.getBda());
        NotificationHelper.removeNotification(uploadCallback.uploadTask.sensor.getBda());
        // Passing false drops this address from the scan filter, so the deleted sensor is no
        // longer matched by scanning.
        BluetoothHelper.updateSensorFilter(uploadCallback.uploadTask.sensor.getBda(), false);
        // DeleteRetryCompleteCallback runs only after the bike list has been reloaded, so the
        // refreshed map reflects the deletion.
        DocumentHelper.getBikeList(new DeleteRetryCompleteCallback(this));
    }
}
