package my.com.valletra.fobobike2.activities;

import android.util.Log;

class FoboBaseActivity$NoInternetRunnable implements Runnable {

    final FoboBaseActivity$FirmwareDownloadCallback callback;

    FoboBaseActivity$NoInternetRunnable(FoboBaseActivity$FirmwareDownloadCallback callback) {
        this.callback = callback;
    }

    public void run() {
        Log.e("FoboActivity", "on No internet connection");
        // No connection is treated exactly like any other download failure.
        FoboBaseActivity.handleFirmwareFailure(callback.activity);
    }
}
