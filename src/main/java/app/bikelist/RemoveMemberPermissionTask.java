/*
 * Runs on the UI thread after the version check for leaving. A passed check calls
 * removeMemberFromGroup with the captured member record; a failed one closes the loading dialog
 * and shows the no-internet warning.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class RemoveMemberPermissionTask implements Runnable {
    final RemoveMemberPermissionCallback callback;
    final boolean versionValid;

    RemoveMemberPermissionTask(RemoveMemberPermissionCallback removeMemberPermissionCallback, boolean ready) {
        this.callback = removeMemberPermissionCallback;
        this.versionValid = ready;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.versionValid) {
            RemoveMemberPermissionCallback removeMemberPermissionCallback = this.callback;
            // On success, the loading dialog stays until removeMemberFromGroup gets the server's
            // answer.
            removeMemberPermissionCallback.fragment.removeMemberFromGroup(removeMemberPermissionCallback.member);
        } else {
            DialogHelper.dismissLoadingDialog();
            DialogHelper.showWarningInfo(this.callback.fragment.getContext(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_no_internet_connection), null);
        }
    }
}
