package my.com.valletra.fobobike2.activities;

import app.document.VolleyRequestHelper;

/**
 * Network check made before pairing. The result is handled by VersionCheckResultTask on the UI thread.
 */
class ConnectVersionCallback implements VolleyRequestHelper.BooleanCallback {
    final NewSensorActivity activity;
    final int position;

    ConnectVersionCallback(NewSensorActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onVersionChecked(boolean isLatest) {
        activity.runOnUiThread(new VersionCheckResultTask(this, isLatest));
    }
}
