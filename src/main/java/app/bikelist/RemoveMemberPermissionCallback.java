package app.bikelist;

import my.com.valletra.fobobike2.models.GroupMember;

import app.document.VolleyRequestHelper;

/**
 * Carries the member through the server version check and back onto the UI thread.
 */
class RemoveMemberPermissionCallback implements VolleyRequestHelper.BooleanCallback {
    final GroupRidePagerFragment fragment;
    final GroupMember member;

    RemoveMemberPermissionCallback(GroupRidePagerFragment groupRidePagerFragment, GroupMember groupMember) {
        this.fragment = groupRidePagerFragment;
        this.member = groupMember;
    }

    @Override // app.document.VolleyRequestHelper.BooleanCallback
    public void onVersionChecked(boolean z) {
        this.fragment.getActivity().runOnUiThread(new RemoveMemberPermissionTask(this, z));
    }
}
