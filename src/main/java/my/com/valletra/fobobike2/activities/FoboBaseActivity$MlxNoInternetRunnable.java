package my.com.valletra.fobobike2.activities;

import android.util.Log;

class FoboBaseActivity$MlxNoInternetRunnable implements Runnable {

    final FoboBaseActivity$MlxFirmwareDownloadCallback callback;

    FoboBaseActivity$MlxNoInternetRunnable(FoboBaseActivity$MlxFirmwareDownloadCallback someObject) {
        this.callback = someObject;
    }

    public void run() {
        Log.e("FoboActivity", "onNoInternetConnection");
        // Same rule as an error: finishOnDone decides between the failure handler and hiding the
        // loading indicator.
        if (callback.finishOnDone) {
            FoboBaseActivity.handleMlxFirmwareFailure(callback.activity);
            return;
        } else {
            callback.activity.hideLoading();
            return;
        }
    }
}
