/*
 * Handles ProfileImageCallback.onFailure on the UI thread. It deletes the image named by the
 * group's PROFILE_IMAGE preference and closes the loading dialog. It then shows the failure
 * message from the server as the warning text; the button finishes the activity only when isNew is
 * true.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class MessageRunnable implements Runnable {
    final ProfileImageCallback callback;
    final String message;
    MessageRunnable(ProfileImageCallback callback, String message){
        this.callback = callback;
        this.message = message;
    }
    @Override
    public void run() {
        callback.activity.deleteProfileImage(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + callback.groupId, ""));
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                message, new ExitAfterMessageListener(this));
    }
}
