/*
 * Acts on the result that a ConnectVersionCallback received. On success it syncs the sensor at the
 * callback's position. On failure it opens the release dialog with the no-internet message.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

class VersionCheckResultTask implements Runnable {
    final ConnectVersionCallback callback;
    final boolean success;

    VersionCheckResultTask(ConnectVersionCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            callback.activity.syncSensor(callback.position);

        } else {
            // error to continue
            callback.activity.showReleaseDialog(true, callback.position, callback.activity.getString(R.string.internet_not_available), "");
        }
    }
}
