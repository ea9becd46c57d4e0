/*
 * Queues a sensor to be sent again when saving its document fails: both the no-connection and the
 * error callback pass the sensor to CacheMemoryHelper.storeSensorRepost, while success and
 * unauthorized do nothing.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.CacheMemoryHelper;
import app.document.DocumentHelper;

class AlertUpdateCallback implements DocumentHelper.ActionCallback2 {
    final RotateCompleteCallback task;
    final Sensor sensor;

    AlertUpdateCallback(RotateCompleteCallback task, Sensor sensor) {
        this.task = task;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onNoInternetConnection() {
        // The message from onError2 is dropped; only the sensor is stored, so a lost connection
        // and a server error leave the same cached state.
        CacheMemoryHelper.storeSensorRepost(sensor);
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void onError2(String message) {
        CacheMemoryHelper.storeSensorRepost(sensor);
    }
}
