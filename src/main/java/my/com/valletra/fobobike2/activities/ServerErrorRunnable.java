/*
 * Handles a 500 upload status, and any status the callback does not match, on the UI thread. It
 * deletes the local profile image, dismisses the loading dialog and shows a server-error warning
 * whose button closes the screen.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

import my.com.valletra.fobobike2.R;

class ServerErrorRunnable implements Runnable {
    final ImageUploadCallback callback;
    ServerErrorRunnable(ImageUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.deleteProfileImage(callback.imageName, false);
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.title_warning),
                callback.activity.getString(R.string.server_error), new ServerErrorDialogListener(this));
    }
}
