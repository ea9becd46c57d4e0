/*
 * Handles a 502 upload status on the UI thread. It deletes the local profile image file, dismisses
 * the loading dialog, and shows a gateway warning whose button closes the install screen.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

import my.com.valletra.fobobike2.R;

class GatewayErrorRunnable implements Runnable {
    final ImageUploadCallback callback;
    GatewayErrorRunnable(ImageUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.deleteProfileImage(callback.imageName, false);
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.title_warning),
                callback.activity.getString(R.string.gateway_error), new GatewayErrorDialogListener(this));
    }
}
