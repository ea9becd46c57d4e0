/*
 * Receives the answer of the server version check that confirmDeleteGroup starts. It hands that
 * answer to a DeleteGroupPermissionTask on the fragment's UI thread, which then deletes the group
 * or reports the failure.
 */
package app.bikelist;

import my.com.valletra.fobobike2.models.GroupRide;

import app.document.DialogHelper;
import app.document.VolleyRequestHelper;

import android.app.Activity;

class DeleteGroupPermissionCallback implements VolleyRequestHelper.BooleanCallback {
    final GroupRidePagerFragment fragment;
    final GroupRide ride;

    DeleteGroupPermissionCallback(GroupRidePagerFragment groupRidePagerFragment, GroupRide groupRide) {
        this.fragment = groupRidePagerFragment;
        this.ride = groupRide;
    }

    @Override // app.document.VolleyRequestHelper.BooleanCallback
    public void onVersionChecked(boolean ready) {
        Activity activity = this.fragment.getActivity();
        // A detached fragment has no activity to post to, so only the loading dialog opened by
        // leaveOrDeleteGroup is closed.
        if (activity == null) {
            DialogHelper.dismissLoadingDialog();
            return;
        }
        // Posting the task makes deleteGroup or the warning run on the activity's UI thread.
        activity.runOnUiThread(new DeleteGroupPermissionTask(this, ready));
    }
}
