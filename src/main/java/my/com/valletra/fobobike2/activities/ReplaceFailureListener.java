/*
 * Forwards InstallationHelper's replacement error and done signals to the UI thread. onError puts
 * its position into the runnable's code slot and its status into detail.
 */
package my.com.valletra.fobobike2.activities;

import app.document.InstallationHelper;

class ReplaceFailureListener implements InstallationHelper.InstallErrorListener {

    final SensorInstallTask parent;


    ReplaceFailureListener(SensorInstallTask parent) {
        this.parent = parent;
    }


    @Override
    public void onError(String error, String status, int position) {
        parent.activity.runOnUiThread(new ReplaceFailedRunnable(this, error, position, status));
    }

    @Override
    public void onDone() {
        parent.activity.runOnUiThread(new ReplaceDoneRunnable(this));
    }
}
