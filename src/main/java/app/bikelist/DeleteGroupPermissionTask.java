/*
 * Runs on the UI thread after the version check started by confirmDeleteGroup. A passed check
 * starts the server deletion of the captured group through the fragment's deleteGroup; a failed
 * one closes the loading dialog and shows the no-internet warning.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class DeleteGroupPermissionTask implements Runnable {
    final DeleteGroupPermissionCallback callback;
    final boolean versionValid;

    DeleteGroupPermissionTask(DeleteGroupPermissionCallback deleteGroupPermissionCallback, boolean ready) {
        this.callback = deleteGroupPermissionCallback;
        this.versionValid = ready;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.versionValid) {
            DeleteGroupPermissionCallback deleteGroupPermissionCallback = this.callback;
            // The loading dialog opened in leaveOrDeleteGroup stays up here; deleteGroup closes it
            // when the server answers.
            deleteGroupPermissionCallback.fragment.deleteGroup(deleteGroupPermissionCallback.ride);
        } else {
            DialogHelper.dismissLoadingDialog();
            DialogHelper.showWarningInfo(this.callback.fragment.getContext(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_no_internet_connection), null);
        }
    }
}
