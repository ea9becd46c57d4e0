/*
 * Handles a forbidden answer from the profile fetch after an upload. It deletes the local image
 * saved under the uploaded name, closes the loading dialog and warns that the session is invalid.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class UploadCancelTask implements Runnable {
    final ProfileImageCallback callback;

    UploadCancelTask(ProfileImageCallback profileImageCallback) { this.callback = profileImageCallback; }

    @Override // java.lang.Runnable
    public void run() {
        ProfileImageCallback profileImageCallback = this.callback;
        // Uses the name passed at upload, while the other failure tasks read the stored
        // preference.
        profileImageCallback.fragment.deleteProfileImageFile(profileImageCallback.imageName);
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_session_invalid), null);
    }
}
