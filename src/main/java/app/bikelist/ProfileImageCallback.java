/*
 * Receives the group profile fetch made after an image upload. It posts each outcome to the
 * current activity's UI thread as its own task. Success goes to UploadSuccessTask, which applies
 * the new URL, while the error, forbidden, not-found and no-network tasks delete the local image
 * and show a warning.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;

import app.document.DocumentHelper;

class ProfileImageCallback implements DocumentHelper.GroupRideCallback {
    final GroupRidePagerFragment fragment;
    /**
     * groupId selects the PROFILE_IMAGE and PROFILE_IMAGE_URL preferences the tasks read;
     * imageName is the name the upload saved the file under.
     */
    final String groupId;
    final String imageName;

    ProfileImageCallback(GroupRidePagerFragment groupRidePagerFragment, String groupId, String imageName) {
        this.fragment = groupRidePagerFragment;
        this.groupId = groupId;
        this.imageName = imageName;
    }

    @Override // app.document.DocumentHelper.GroupRideCallback
    public void onFailure(String message) {
        // Every outcome is posted through the activity current at callback time rather than the
        // fragment's own activity.
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new UploadErrorTask(this, message));
    }

    @Override // app.document.DocumentHelper.GroupRideCallback
    public void onForbidden() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new UploadCancelTask(this));
    }

    @Override // app.document.DocumentHelper.GroupRideCallback
    public void onNotFound() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new UploadFailureTask(this));
    }

    @Override // app.document.DocumentHelper.GroupRideCallback
    public void onNoInternetConnection() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new UploadNoNetworkTask(this));
    }

    @Override // app.document.DocumentHelper.GroupRideCallback
    public void onSuccess() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new UploadSuccessTask(this));
    }
}
