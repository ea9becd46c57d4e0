/*
 * Receives InstallationHelper's install result and posts an InstallSuccessRunnable with the
 * sensor's address and object to the UI thread. The reported position is not passed on.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.InstallationHelper;

class InstallSuccessListener implements
        InstallationHelper.InstallListener {

    final SensorInstallTask parent;


    InstallSuccessListener(SensorInstallTask parent) {
        this.parent = parent;
    }

    @Override
    public void onInstalled(String address, int position, Sensor sensor) {
        parent.activity.runOnUiThread(new InstallSuccessRunnable(this, address, sensor));
    }
}
