package my.com.valletra.fobobike2.activities;

import app.JsonRequestHelper;

/**
 * Keeps position for the UI-thread follow-up once the boolean check answers.
 */
class ReplaceCountCallback implements
        JsonRequestHelper.BooleanCallback {

    final NewSensorActivity activity;
    final int position;


    ReplaceCountCallback(NewSensorActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }


    @Override
    public void onVersionChecked(boolean status) {
        activity.runOnUiThread(new ReplaceCountRunnable(this, status));
    }


}
