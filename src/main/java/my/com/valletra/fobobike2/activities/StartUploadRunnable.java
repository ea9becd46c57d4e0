/*
 * Runs on the UI thread after the upload is confirmed. It shows a please-wait loading dialog,
 * which the later result runnables close with dismissLoadingDialog. It then calls uploadGroupImage
 * with the group id and file name from ConfirmUploadClickListener.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class StartUploadRunnable implements Runnable {
    final ConfirmUploadClickListener listener;
    StartUploadRunnable(ConfirmUploadClickListener listener){
        this.listener = listener;
    }
    @Override
    public void run() {
        DialogHelper.showLoadingDialog(listener.activity, listener.activity.getString(R.string.settings_please_wait),
                listener.activity.getString(R.string.loading_message));
        listener.activity.uploadGroupImage(listener.groupId, listener.fileName);
    }
}
