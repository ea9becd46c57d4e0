/*
 * Handles a not-found answer from the profile fetch after an upload. It drops the local image
 * named by the stored preference, closes the loading dialog and shows the upload failure warning.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class UploadFailureTask implements Runnable {
    final ProfileImageCallback callback;

    UploadFailureTask(ProfileImageCallback profileImageCallback) { this.callback = profileImageCallback; }

    @Override // java.lang.Runnable
    public void run() {
        // The preference holds the name that handlePickedImage stored, so this is the newly
        // written file.
        this.callback.fragment.deleteProfileImageFile(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + this.callback.groupId, ""));
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.toast_bike_image_upload_failed), null);
    }
}
