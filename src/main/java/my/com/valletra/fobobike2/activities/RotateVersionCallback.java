/*
 * Takes the result of a VolleyRequestHelper version check and posts a RotateResultTask with it,
 * the list position and the command value to the activity's UI thread.
 */
package my.com.valletra.fobobike2.activities;

import app.document.VolleyRequestHelper;

class RotateVersionCallback implements VolleyRequestHelper.BooleanCallback {
    final NewSensorActivity activity;
    final int position;
    final int command;

    RotateVersionCallback(NewSensorActivity activity, int position, int command) {
        this.activity = activity;
        this.position = position;
        this.command = command;
    }

    @Override
    public void onVersionChecked(boolean isLatest) {
        activity.runOnUiThread(new RotateResultTask(this, isLatest));
    }
}
