/*
 * Handles ProfileImageCallback.onSuccess on the UI thread by checking whether a PROFILE_IMAGE_URL
 * preference is now stored for the group.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class ProfileUrlSuccessRunnable implements Runnable {
    final ProfileImageCallback callback;
    ProfileUrlSuccessRunnable(ProfileImageCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        String fob = "PROFILE_IMAGE_URL";
        // A non-empty URL passes the group id, the local file name and that URL to
        // renameUploadedImage, and the loading dialog is not closed here.
        if(!FoboApplication.instance.getStringPreference(fob + callback.groupId, "").equals("")) {
            callback.activity.renameUploadedImage(callback.groupId, callback.fileName, FoboApplication.instance.getStringPreference(fob + callback.groupId, ""));
        }
        else{
            // An empty URL counts as failure: the image named by the PROFILE_IMAGE preference is
            // deleted and a try-again warning is shown.
            callback.activity.deleteProfileImage(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + callback.groupId, ""));
            DialogHelper.dismissLoadingDialog();
            DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                    callback.activity.getString(R.string.general_try_again), new ExitAfterSuccessListener(this));
        }
    }
}
