/*
 * Runs on the activity side after a retried deletion fails with a message: it closes the loading
 * dialog and reopens the release dialog for the same position and sensor.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

class DeleteRetryErrorTask implements Runnable {
    final UploadCallback uploadCallback;
    final String message;

    DeleteRetryErrorTask(UploadCallback uploadCallback, String message) {
        this.uploadCallback = uploadCallback;
        this.message = message;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        // The caller's message is shown unchanged, so the user sees the server's text and can
        // retry the release for this sensor address.
        uploadCallback.uploadTask.listener.activity.showReleaseDialog(true, uploadCallback.uploadTask.listener.position, message, uploadCallback.uploadTask.sensor.getBda());
    }
}
