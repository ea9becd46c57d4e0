/*
 * Handles a lost connection during the profile fetch after an upload. It deletes the local image
 * named by the stored preference, closes the loading dialog and shows the no-internet warning.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class UploadNoNetworkTask implements Runnable {
    final ProfileImageCallback callback;

    UploadNoNetworkTask(ProfileImageCallback profileImageCallback) { this.callback = profileImageCallback; }

    @Override // java.lang.Runnable
    public void run() {
        // No retry is offered here; the new image file is dropped.
        this.callback.fragment.deleteProfileImageFile(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + this.callback.groupId, ""));
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_no_internet_connection), null);
    }
}
