/*
 * Handles a failed profile fetch after an upload. It deletes the local image named by the group's
 * PROFILE_IMAGE preference, closes the loading dialog and shows a warning.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class UploadErrorTask implements Runnable {
    final ProfileImageCallback callback;
    final String message;

    UploadErrorTask(ProfileImageCallback profileImageCallback, String message) {
        this.callback = profileImageCallback;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.callback.fragment.deleteProfileImageFile(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + this.callback.groupId, ""));
        DialogHelper.dismissLoadingDialog();
        // The warning text is the message from the failure callback.
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), this.message, null);
    }
}
