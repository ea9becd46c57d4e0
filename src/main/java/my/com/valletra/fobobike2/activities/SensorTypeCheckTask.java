/*
 * Decides how to proceed when the user chooses to connect or release a sensor. It first stops
 * syncing and scanning, then picks one of three actions from the sensor's type and firmware: show
 * the sensor notice dialog, go straight to verifyVersionForConnect, or show an outdated-firmware
 * confirmation first.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class SensorTypeCheckTask implements Runnable {
    final ReleaseSensorClickListener listener;

    SensorTypeCheckTask(ReleaseSensorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Syncing and scanning stop before any branch runs. Only the firmware warning's cancel
        // listener restarts them; the other branches leave that to the next step.
        listener.activity.stopSyncTask();
        BluetoothHelper.stopScan2();

        // A missing type, an empty string or the literal text "null" all count as unknown, so the
        // notice dialog is shown instead of connecting.
        if (listener.sensor.getType() == null || listener.sensor.getType().equals("") || listener.sensor.getType().equals("null")) {
            listener.activity.showSensorNoticeDialog();
        } else {
            // A type recognised by Sensor.isMidgetSensor connects without any firmware check.
            if (Sensor.isMidgetSensor(listener.sensor.getType())) {
                //PAIR!
                listener.activity.verifyVersionForConnect(listener.position);
            } else if (listener.sensor.getFirmware() == null || listener.sensor.getFirmware().equals("") || listener.sensor.getType().equals("midget")) {
                // An empty or missing firmware string, or a type equal to "midget", also connects
                // directly. Otherwise the firmware must contain "BIKE_R01.01.07" as a substring:
                // "BIKE_R01.01.05" brings up the warning, and "X_BIKE_R01.01.07" connects at once.
                listener.activity.verifyVersionForConnect(listener.position);
            } else {
                //otherwise, proceed, and give warning if no BIKE_R01.01.07 in fw
                if (!listener.sensor.getFirmware().contains("BIKE_R01.01.07")) {
                    //show warning
                    DialogHelper.showConfirmDialog(listener.activity, listener.activity.getString(R.string.alert), listener.activity.getString(R.string.sensor_not_latest),
                            listener.activity.getString(R.string.yes), listener.activity.getString(R.string.cancel),
                            new FirmwareWarningYesListener(this),
                            new FirmwareWarningNoListener(this));
                } else {
                    //PAIR!
                    listener.activity.verifyVersionForConnect(listener.position);
                }
            }
        }
    }
}
