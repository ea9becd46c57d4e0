/*
 * Dialog handler that keeps the sensor and tire position and, whatever button is pressed, posts a
 * FirmwareCheckRunnable to the UI thread, which chooses the next step from this sensor.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobobike2.models.Sensor;

class FirmwareCheckClickListener implements DialogInterface.OnClickListener {

    final NewSensorActivity activity;
    final Sensor sensor;
    final int position;


    FirmwareCheckClickListener(NewSensorActivity activity, Sensor sensor, int position) {
        this.activity = activity;
        this.sensor = sensor;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.runOnUiThread(new FirmwareCheckRunnable(this));
    }
}
