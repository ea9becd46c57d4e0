/*
 * Acts on the version check result on the UI thread. Success calls startSensorAction with the
 * callback's stored flags, position and text. Failure shows the install dialog with
 * error_update_sensor and an empty detail.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

class SensorCheckRunnable implements Runnable {

    final InstallVersionCallback parent;
    final boolean success;


    SensorCheckRunnable(InstallVersionCallback parent, boolean success) {
        this.parent = parent;
        this.success = success;
    }


    @Override
    public void run() {
        if (success) {
            parent.activity.startSensorAction(parent.firstFlag, parent.secondFlag, parent.position, parent.text);
        } else {
            parent.activity.showInstallDialog(true, parent.firstFlag, parent.secondFlag, parent.position, parent.activity
                    .getString(R.string.error_update_sensor), "");
        }
    }


}
