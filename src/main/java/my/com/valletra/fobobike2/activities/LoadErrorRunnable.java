/*
 * Handles LoadCallback.onFailure on the UI thread. When isNew is true, it deletes the uploaded
 * file and shows a retry-or-exit warning whose button finishes the activity. Otherwise the file is
 * kept, and the same text goes to confirmLeaveGroup together with the group id and file name.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class LoadErrorRunnable implements Runnable {
    final LoadCallback callback;
    LoadErrorRunnable(LoadCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        if(callback.activity.isNew){
            callback.activity.deleteProfileImage(callback.fileName);
        }
        DialogHelper.dismissLoadingDialog();
        if(callback.activity.isNew) {
            DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                    callback.activity.getString(R.string.error_retry_exit), new ExitAfterLoadErrorListener(this));
        }
        else{
            callback.activity.confirmLeaveGroup(callback.groupId, callback.activity.getString(R.string.error_retry_exit), callback.fileName);
        }
    }
}
