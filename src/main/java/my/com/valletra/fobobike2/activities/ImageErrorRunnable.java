/*
 * Handles ProfileImageCallback.onNotFound on the UI thread. It deletes the image named by the
 * group's PROFILE_IMAGE preference rather than the callback's fileName, then closes the loading
 * dialog. It shows a try-again warning whose button finishes the activity only when isNew is true.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class ImageErrorRunnable implements Runnable {
    final ProfileImageCallback callback;
    ImageErrorRunnable(ProfileImageCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.activity.deleteProfileImage(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + callback.groupId, ""));
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                callback.activity.getString(R.string.general_try_again), new ExitAfterImageErrorListener(this));
    }
}
