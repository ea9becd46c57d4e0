/*
 * Takes a VolleyRequestHelper version-check status and posts a ReplaceCountRunnable with it and
 * the stored list position to the activity's UI thread.
 */
package my.com.valletra.fobobike2.activities;

import app.document.VolleyRequestHelper;

class SyncVersionCallback implements
        VolleyRequestHelper.BooleanCallback {

    final NewSensorActivity activity;
    final int position;


    SyncVersionCallback(NewSensorActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }


    @Override
    public void onVersionChecked(boolean status) {
        activity.runOnUiThread(new ReplaceCountRunnable(this, status));
    }


}
