/*
 * Handles LoadCallback.onForbidden on the UI thread. It deletes the upload's file whatever isNew
 * is, closes the loading dialog, and shows a log-in-required warning; through
 * RetryAfterNoDataListener, the button stops scanning and logs out.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class NoDataRetryRunnable implements Runnable {
    final LoadCallback callback;
    NoDataRetryRunnable(LoadCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.activity.deleteProfileImage(callback.fileName);
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                callback.activity.getString(R.string.log_in_required), new RetryAfterNoDataListener(this));
    }
}
