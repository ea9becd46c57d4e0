/*
 * Receives the answer of the version check started by confirmRemoveMember. It posts that answer to
 * the UI thread as a RemoveMemberPermissionTask, which then leaves the group or reports the
 * failure.
 */
package app.bikelist;

import android.app.Activity;

import my.com.valletra.fobobike2.models.GroupMember;

import app.document.DialogHelper;
import app.document.VolleyRequestHelper;

class RemoveMemberPermissionCallback implements VolleyRequestHelper.BooleanCallback {
    final GroupRidePagerFragment fragment;
    final GroupMember member;

    RemoveMemberPermissionCallback(GroupRidePagerFragment groupRidePagerFragment, GroupMember groupMember) {
        this.fragment = groupRidePagerFragment;
        this.member = groupMember;
    }

    @Override // app.document.VolleyRequestHelper.BooleanCallback
    public void onVersionChecked(boolean ready) {
        Activity activity = this.fragment.getActivity();
        // A detached fragment has no activity, so only the loading dialog from leaveOrDeleteGroup
        // is closed.
        if (activity == null) {
            DialogHelper.dismissLoadingDialog();
            return;
        }
        activity.runOnUiThread(new RemoveMemberPermissionTask(this, ready));
    }
}
