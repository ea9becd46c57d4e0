/*
 * Dialog click listener for one sensor at a list position. A click on whichever button it is
 * attached to posts a SensorTypeCheckTask, built from this listener, to the activity's UI thread.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobobike2.models.Sensor;

class ReleaseSensorClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final Sensor sensor;
    final int position;

    ReleaseSensorClickListener(NewSensorActivity activity, Sensor sensor, int position) {
        this.activity = activity;
        this.sensor = sensor;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.runOnUiThread(new SensorTypeCheckTask(this));
    }
}
