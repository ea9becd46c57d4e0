/*
 * Forwards InstallationHelper's error and done signals to the UI thread. onError puts its position
 * into the runnable's code slot and its status into detail.
 */
package my.com.valletra.fobobike2.activities;

import app.document.InstallationHelper;

class InstallFailureListener implements InstallationHelper.InstallErrorListener {

    final SensorInstallTask parent;


    InstallFailureListener(SensorInstallTask parent) {
        this.parent = parent;
    }


    @Override
    public void onError(String error, String status, int position) {
        parent.activity.runOnUiThread(new InstallFailedRunnable(this, error, position, status));
    }

    @Override
    public void onDone() {
        parent.activity.runOnUiThread(new InstallDoneRunnable(this));
    }
}
