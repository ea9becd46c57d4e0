/*
 * Handles LoadCallback.onNoInternetConnection on the UI thread with the same branching as
 * LoadErrorRunnable. When isNew is true, it deletes the file and shows a warning that
 * CloseAfterNoNetworkListener turns into finish(). Otherwise confirmLeaveGroup gets the group id
 * and file name. Both branches use the retry-or-exit text, not a no-connection message.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class NoNetworkCheckRunnable implements Runnable {
    final LoadCallback callback;
    NoNetworkCheckRunnable(LoadCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        if(callback.activity.isNew) {
            callback.activity.deleteProfileImage(callback.fileName);
        }
        DialogHelper.dismissLoadingDialog();
        if(callback.activity.isNew) {
            DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                    callback.activity.getString(R.string.error_retry_exit), new CloseAfterNoNetworkListener(this));
        }
        else{
            callback.activity.confirmLeaveGroup(callback.groupId, callback.activity.getString(R.string.error_retry_exit), callback.fileName);
        }
    }
}
