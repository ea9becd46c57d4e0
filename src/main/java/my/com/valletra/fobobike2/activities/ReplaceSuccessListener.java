/*
 * Receives the pairing result of a replacement and posts a ReplaceSuccessRunnable with the old and
 * new addresses and the sensor to the UI thread. The position and otherSensor are not passed on.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.InstallationHelper;

class ReplaceSuccessListener implements
        InstallationHelper.PairListener {

    final SensorInstallTask parent;


    ReplaceSuccessListener(SensorInstallTask parent) {
        this.parent = parent;
    }

    @Override
    public void onPaired(String oldAddress, String newAddress, int position, Sensor sensor, Sensor otherSensor) {
        parent.activity.runOnUiThread(new ReplaceSuccessRunnable(this, oldAddress, newAddress, sensor));
    }
}
