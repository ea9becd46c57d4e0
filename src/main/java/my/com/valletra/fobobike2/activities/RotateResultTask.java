package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

class RotateResultTask implements Runnable {
    final RotateResultCallback callback;
    final boolean success;

    RotateResultTask(RotateResultCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        // True sends the stored command for the position. False reopens the rotate dialog with the
        // no-internet text.
        if (success) {
            callback.activity.sendSensorCommand(callback.position, callback.command);

        } else {
            callback.activity.rotateSensor(true, callback.position, callback.activity.getString(R.string.internet_not_available));
        }
    }
}
