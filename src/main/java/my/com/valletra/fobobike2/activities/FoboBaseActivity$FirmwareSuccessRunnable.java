package my.com.valletra.fobobike2.activities;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import my.com.valletra.fobobike2.FoboApplication;

class FoboBaseActivity$FirmwareSuccessRunnable implements Runnable {

    final FoboBaseActivity$FirmwareDownloadCallback callback;

    FoboBaseActivity$FirmwareSuccessRunnable(FoboBaseActivity$FirmwareDownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * After the download, looks for "<firmwareName>.zip" in the app's external files directory.
     * For example, the name "abc" gives "abc.zip".
     */
    public void run() {
        Log.e("FoboActivity", "download firmware successful");
        ArrayList arraylist = new ArrayList();
        if ((new File(FoboApplication.instance.getExternalFilesDir(null), (new StringBuilder()).append(callback.firmwareName).append(".zip").toString())).exists()) {
            Log.e("FoboActivity", "cannot find the zip file");
            arraylist.add((new StringBuilder()).append(callback.firmwareName).append(".zip").toString());
        }
        // An empty list means the zip was not found, which is handled the same way as a failed
        // download.
        if (arraylist.isEmpty()) {
            FoboBaseActivity.handleFirmwareFailure(callback.activity);
            return;
        } else {
            // The list holds the bare file name, not a full path. The two false flags differ from
            // the Mlx path, which passes true and its finishOnDone value.
            callback.activity.unzipFirmware(arraylist, callback.firmwareName, false, false);
            return;
        }
    }
}
