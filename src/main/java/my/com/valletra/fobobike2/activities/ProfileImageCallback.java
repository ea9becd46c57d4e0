/*
 * Receives the outcome of a DocumentHelper group-ride request and maps each of its five outcomes
 * to a Runnable started through the activity's runOnUiThread. Success checks for a stored URL and
 * renames the uploaded image. Failure, not-found and no connection delete the profile image and
 * show a warning. Forbidden deletes the file and asks for a new login. Each runnable gets this
 * object and reaches the activity, group id and file name through it.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DocumentHelper;

class ProfileImageCallback implements DocumentHelper.GroupRideCallback {
    final GroupRideSettingActivity activity;
    final String groupId;
    final String fileName;
    ProfileImageCallback(GroupRideSettingActivity activity, String groupId, String fileName){
        super();
        this.activity = activity;
        this.groupId = groupId;
        this.fileName = fileName;
    }
    @Override
    public void onFailure(String message) {
        activity.runOnUiThread(new MessageRunnable(this, message));
    }

    @Override
    public void onForbidden() {
        activity.runOnUiThread(new RetryErrorRunnable(this));
    }
    @Override
    public void onNotFound() {
        activity.runOnUiThread(new ImageErrorRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new NoNetworkRunnable(this));
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new ProfileUrlSuccessRunnable(this));
    }
}
