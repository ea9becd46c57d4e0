package my.com.valletra.fobobike2.activities;

import helpers.DownloadHelper;

/**
 * Sends each download outcome to a runnable on the UI thread. firmwareName is the zip file's base
 * name without ".zip".
 */
class FoboBaseActivity$FirmwareDownloadCallback implements DownloadHelper.FirmwareCallback2 {

    final FoboBaseActivity activity;

    final String firmwareName;

    FoboBaseActivity$FirmwareDownloadCallback(FoboBaseActivity foboactivity, String s) {
        this.activity = foboactivity;
        this.firmwareName = s;
    }

    @Override
    public void onFailure(String msg) {
        // The failure message is dropped. Every failure ends in handleFirmwareFailure.
        activity.runOnUiThread(new FoboBaseActivity$FirmwareErrorRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new FoboBaseActivity$NoInternetRunnable(this));
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new FoboBaseActivity$FirmwareSuccessRunnable(this));
    }
}
