/*
 * Handles a rotation attempted without a network: it logs the failure, closes the loading dialog
 * and reopens the rotate flow for the same position with the internet_not_available message.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class RotateNoInternetTask implements Runnable {
    final RotateSensorCallback callback;

    RotateNoInternetTask(RotateSensorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.e("Rotate", "Failed");
        DialogHelper.dismissLoadingDialog();
        callback.activity.rotateSensor(true, callback.position, callback.activity.getString(R.string.internet_not_available));
    }
}
