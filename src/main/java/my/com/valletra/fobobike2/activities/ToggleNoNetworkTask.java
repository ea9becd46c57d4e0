package my.com.valletra.fobobike2.activities;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.DialogHelper;

/**
 * Handles the no-connection outcome in the EnableSensorClickListener flow. It uses the same steps
 * as ToggleErrorTask, so both paths store the sensor for repost and show the same message pair.
 */
class ToggleNoNetworkTask implements Runnable {

    final ToggleCallback callback;

    ToggleNoNetworkTask(ToggleCallback toggleCallback) {
        this.callback = toggleCallback;
    }

    @Override
    public void run() {
        CacheMemoryHelper.storeSensorRepost(this.callback.sensor);
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this.callback.listener.activity, this.callback.listener.activity.getString(2131886345), this.callback.listener.activity.getString(2131886346), null);
        // Scanning restarts after sync is posted, and the sensor map is refreshed before the saved
        // sensor is read.
        this.callback.listener.activity.postSyncTask();
        BluetoothHelper.startScanContinuous();
        this.callback.listener.activity.refreshSensorMap(false);
        this.callback.listener.activity.readSensor(this.callback.sensor);
    }
}
