/*
 * Reports an install failure on the UI thread. It closes the loading dialog, logs the message and
 * reopens the install dialog with the task's replace flag and the failure values.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import app.document.DialogHelper;

class InstallFailedRunnable implements Runnable {

    final InstallFailureListener parent;
    final String message;
    final int code;
    final String detail;


    InstallFailedRunnable(InstallFailureListener parent, String message, int code, String detail) {
        this.parent = parent;
        this.message = message;
        this.code = code;
        this.detail = detail;
    }


    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        Log.e("Install Failed", message);
        // The branches differ only in the second argument, which always equals the task's retry
        // value.
        if (!parent.parent.retry) {
            parent.parent.activity.showInstallDialog(true, false, parent.parent.replace, code, message, detail);
        } else {
            parent.parent.activity.showInstallDialog(true, true, parent.parent.replace, code, message, detail);
        }
    }

}
