/*
 * Relays each replacement progress step from InstallationHelper to the UI thread as a
 * ReplaceProgressRunnable carrying the current and total counts.
 */
package my.com.valletra.fobobike2.activities;

import app.document.InstallationHelper;

class ReplaceProgressListener implements InstallationHelper.ProgressListener {

    final SensorInstallTask parent;


    ReplaceProgressListener(SensorInstallTask parent) {
        this.parent = parent;
    }


    @Override
    public void onProgress(int current, int total) {
        parent.activity.runOnUiThread(new ReplaceProgressRunnable(this, current, total));
    }
}
