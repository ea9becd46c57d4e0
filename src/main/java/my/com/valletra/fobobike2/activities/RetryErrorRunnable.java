/*
 * Handles ProfileImageCallback.onForbidden on the UI thread. It deletes the callback's fileName,
 * not the PROFILE_IMAGE preference that the other ProfileImageCallback handlers use. It then
 * closes the loading dialog and shows a log-in-required warning that leads to logout.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class RetryErrorRunnable implements Runnable {
    final ProfileImageCallback callback;
    RetryErrorRunnable(ProfileImageCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.activity.deleteProfileImage(callback.fileName);
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                callback.activity.getString(R.string.log_in_required), new RetryAfterErrorListener(this));
    }
}
