package my.com.valletra.fobobike2.activities;

import android.util.Log;

class FoboBaseActivity$MlxFirmwareErrorRunnable implements Runnable {

    final FoboBaseActivity$MlxFirmwareDownloadCallback callback;

    FoboBaseActivity$MlxFirmwareErrorRunnable(FoboBaseActivity$MlxFirmwareDownloadCallback someObject) {
        this.callback = someObject;
    }

    public void run() {
        Log.e("FoboActivity", "onError");
        // With finishOnDone false, an error leaves the activity as it is apart from hiding the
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
