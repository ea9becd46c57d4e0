/*
 * Relays each install progress step from InstallationHelper to the UI thread as an
 * InstallProgressRunnable carrying the current and total counts.
 */
package my.com.valletra.fobobike2.activities;

import app.document.InstallationHelper;

class InstallProgressListener implements InstallationHelper.ProgressListener {

    final SensorInstallTask parent;


    InstallProgressListener(SensorInstallTask parent) {
        this.parent = parent;
    }


    @Override
    public void onProgress(int current, int total) {
        parent.activity.runOnUiThread(new InstallProgressRunnable(this, current, total));
    }
}
