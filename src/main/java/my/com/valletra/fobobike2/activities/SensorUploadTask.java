/*
 * A Runnable that asks DocumentHelper to release one sensor, and sends the result to an
 * UploadCallback that holds this task.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.DocumentHelper;

class SensorUploadTask
        implements Runnable {
    final SensorSyncListener listener;
    final Sensor sensor;

    SensorUploadTask(SensorSyncListener listener, Sensor sensor) {
        this.listener = listener;
        this.sensor = sensor;
    }

    @Override
    public void run() {
        // The callback keeps a reference to this task, which is how a result reaches
        // listener.activity.
        DocumentHelper.releaseSensor(this.sensor, new UploadCallback(this));
    }
}
