/*
 * Receives the boolean result of a VolleyRequestHelper check for one group and moves to the UI
 * thread. True runs CleanupImageRunnable to reconcile the cached image and download the profile
 * image. False runs EmptyUrlRunnable's error warning.
 */
package my.com.valletra.fobobike2.activities;

import app.document.VolleyRequestHelper;

class ImageCheckCallback implements VolleyRequestHelper.BooleanCallback {
    final GroupRideSettingActivity activity;
    final String groupId;
    ImageCheckCallback(GroupRideSettingActivity activity, String groupId){
        this.activity = activity;
        this.groupId = groupId;
    }
    @Override
    public void onVersionChecked(boolean isUpdated) {
        if(isUpdated){
            activity.runOnUiThread(new CleanupImageRunnable(this));
        }
        else{
            activity.runOnUiThread(new EmptyUrlRunnable(this));
        }
    }
}
