/*
 * Gets a version-check status from VolleyRequestHelper and passes it to a SensorCheckRunnable that
 * runs on the activity's UI thread, together with the values this callback was built with.
 */
package my.com.valletra.fobobike2.activities;

import app.document.VolleyRequestHelper;

class InstallVersionCallback implements
        VolleyRequestHelper.BooleanCallback {

    final NewSensorActivity activity;
    final boolean firstFlag;
    final boolean secondFlag;
    final int position;
    final String text;


    InstallVersionCallback(NewSensorActivity activity, boolean firstFlag, boolean secondFlag, int position, String text) {
        this.activity = activity;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.position = position;
        this.text = text;
    }


    @Override
    public void onVersionChecked(boolean status) {
        // runOnUiThread lets the runnable touch the activity's views, whichever thread this
        // callback arrives on.
        activity.runOnUiThread(new SensorCheckRunnable(this, status));
    }


}
