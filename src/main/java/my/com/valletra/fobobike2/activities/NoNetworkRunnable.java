/*
 * Handles ProfileImageCallback.onNoInternetConnection on the UI thread. It deletes the image named
 * by the group's PROFILE_IMAGE preference, closes the loading dialog and shows a no-internet
 * warning. The warning's button finishes the activity only when isNew is true.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class NoNetworkRunnable implements Runnable {
    final ProfileImageCallback callback;
    NoNetworkRunnable(ProfileImageCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.activity.deleteProfileImage(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + callback.groupId, ""));
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                callback.activity.getString(R.string.no_internet_connection), new ExitAfterNoNetworkListener(this));
    }
}
