package my.com.valletra.fobobike2.activities;

import helpers.DownloadHelper;

/**
 * Same as FirmwareDownloadCallback, plus finishOnDone. On every failure path, true runs
 * handleMlxFirmwareFailure and false only hides the loading indicator.
 */
class FoboBaseActivity$MlxFirmwareDownloadCallback implements DownloadHelper.FirmwareCallback2 {

    final FoboBaseActivity activity;

    final String firmwareName;

    final boolean finishOnDone;

    FoboBaseActivity$MlxFirmwareDownloadCallback(FoboBaseActivity foboactivity, String s, boolean flag) {
        this.activity = foboactivity;
        this.firmwareName = s;
        // This flag is read by all three result runnables and is also passed on to unzipFirmware.
        this.finishOnDone = flag;
    }

    @Override
    public void onFailure(String msg) {
        activity.runOnUiThread(new FoboBaseActivity$MlxFirmwareErrorRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new FoboBaseActivity$MlxNoInternetRunnable(this));
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new FoboBaseActivity$MlxFirmwareSuccessRunnable(this));
    }

}
