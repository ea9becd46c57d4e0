/*
 * Acts on the result reported by RotateVersionCallback. On success it sends that callback's
 * command to the sensor at its position; otherwise it reopens the rotate flow with the
 * internet_not_available message.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

class RotateResultTask implements Runnable {
    final RotateVersionCallback callback;
    final boolean success;

    RotateResultTask(RotateVersionCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            callback.activity.sendRotateCommand(callback.position, callback.command);

        } else {
            // Any unsuccessful result is shown as a connection problem, since this task only
            // receives a boolean.
            callback.activity.rotateSensor(true, callback.position, callback.activity.getString(R.string.internet_not_available));
        }
    }
}
