/*
 * Handles a rotation that failed with a message: it logs the message, closes the loading dialog
 * and reopens the rotate flow for the same position with the rotate_failed text.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class RotateFailureTask implements Runnable {
    final RotateSensorCallback callback;
    final String message;

    RotateFailureTask(RotateSensorCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        Log.e("Rotate", "Failed - " + message);
        DialogHelper.dismissLoadingDialog();
        // The user sees the generic rotate_failed string, not the raw message, which goes only to
        // the log.
        callback.activity.rotateSensor(true, callback.position, callback.activity.getString(R.string.rotate_failed));
    }
}
