/*
 * Runs on the UI thread after an install succeeds. It holds the position and sensor passed on by
 * ConnectListener and starts a bike list reload, whose completion is handled by
 * ConnectResultAction.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.DocumentHelper;

class ConnectResultTask implements Runnable {

    final ConnectListener listener;
    final int position;
    final Sensor sensor;

    ConnectResultTask(ConnectListener connectListener, int position, Sensor sensor) {
        this.listener = connectListener;
        this.position = position;
        this.sensor = sensor;
    }

    @Override
    public void run() {
        DocumentHelper.getBikeList(new ConnectResultAction(this));
    }
}
