/*
 * Finishes an upload once the group profile has been fetched again. When the PROFILE_IMAGE_URL
 * preference holds a URL, the fragment renames the local file to match it and redraws the card.
 * Otherwise the local image is dropped and the upload failure warning is shown.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class UploadSuccessTask implements Runnable {
    final ProfileImageCallback callback;

    UploadSuccessTask(ProfileImageCallback profileImageCallback) { this.callback = profileImageCallback; }

    @Override // java.lang.Runnable
    public void run() {
        // An empty URL preference is treated as a failed upload.
        if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + this.callback.groupId, "").equals("")) {
            ProfileImageCallback profileImageCallback = this.callback;
            // No dialog is closed here; uploadGroupImage already closed the loading dialog before
            // the profile fetch.
            profileImageCallback.fragment.applyUploadedImage(profileImageCallback.groupId, profileImageCallback.imageName, FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + this.callback.groupId, ""));
            return;
        }
        this.callback.fragment.deleteProfileImageFile(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + this.callback.groupId, ""));
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.toast_bike_image_upload_failed), null);
    }
}
