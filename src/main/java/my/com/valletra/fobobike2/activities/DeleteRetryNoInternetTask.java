/*
 * Runs when a retried deletion cannot reach the network: it closes the loading dialog and reopens
 * the release dialog for the same position, using the internet_not_available string as the
 * message.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class DeleteRetryNoInternetTask implements Runnable {
    final UploadCallback uploadCallback;

    DeleteRetryNoInternetTask(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        uploadCallback.uploadTask.listener.activity.showReleaseDialog(true, uploadCallback.uploadTask.listener.position, uploadCallback.uploadTask.listener.activity.getString(R.string.internet_not_available), uploadCallback.uploadTask.sensor.getBda());
    }
}
