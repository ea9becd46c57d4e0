package my.com.valletra.fobobike2.activities;

import android.util.Log;

class FoboBaseActivity$FirmwareErrorRunnable implements Runnable {

    final FoboBaseActivity$FirmwareDownloadCallback callback;

    FoboBaseActivity$FirmwareErrorRunnable(FoboBaseActivity$FirmwareDownloadCallback callback) {
        this.callback = callback;
    }

    public void run() {
        Log.e("FoboActivity", "on error");
        // A download error ends in the same handler as a missing zip or no connection.
        FoboBaseActivity.handleFirmwareFailure(callback.activity);
    }
}
