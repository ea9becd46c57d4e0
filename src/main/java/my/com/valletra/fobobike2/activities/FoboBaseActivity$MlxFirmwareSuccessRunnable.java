package my.com.valletra.fobobike2.activities;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import my.com.valletra.fobobike2.FoboApplication;

class FoboBaseActivity$MlxFirmwareSuccessRunnable implements Runnable {

    final FoboBaseActivity$MlxFirmwareDownloadCallback callback;

    FoboBaseActivity$MlxFirmwareSuccessRunnable(FoboBaseActivity$MlxFirmwareDownloadCallback someObject) {
        this.callback = someObject;
    }

    public void run() {
        Log.e("FoboActivity", "startDownloadMlxFirmware success");
        ArrayList arraylist = new ArrayList();
        if ((new File(FoboApplication.instance.getExternalFilesDir(null), (new StringBuilder()).append(callback.firmwareName).append(".zip").toString())).exists()) {
            Log.e("FoboActivity", "cannot find the zip file");
            arraylist.add((new StringBuilder()).append(callback.firmwareName).append(".zip").toString());
        }
        // A missing zip is handled as a failure, and finishOnDone picks between the failure
        // handler and just hiding the loading indicator.
        if (arraylist.isEmpty()) {
            if (callback.finishOnDone) {
                FoboBaseActivity.handleMlxFirmwareFailure(callback.activity);
                return;
            } else {
                callback.activity.hideLoading();
                return;
            }
        } else {
            // Passes true as the third argument, unlike the plain firmware path, and forwards
            // finishOnDone unchanged.
            callback.activity.unzipFirmware(arraylist, callback.firmwareName, true, callback.finishOnDone);
            return;
        }
    }
}
