/*
 * Upload-success step for LoadCallback: it closes the loading dialog only when isNew is false,
 * then calls leaveGroupRide with the group id and file name in either case.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

class ContinueRunnable implements Runnable {
    final LoadCallback callback;
    ContinueRunnable(LoadCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        if(!callback.activity.isNew) {
            DialogHelper.dismissLoadingDialog();
        }
        callback.activity.leaveGroupRide(callback.groupId, callback.fileName);
    }
}
