/*
 * Click handler for a rider's delete control. It shows a deleting progress dialog, then asks
 * VolleyRequestHelper.checkServerVersion for a boolean that PermissionResultCallback treats as
 * delete permission. The rider id and view are kept so that RetryDeleteListener can remove that
 * rider later.
 */
package my.com.valletra.fobobike2.activities;

import android.view.View;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;
import app.document.VolleyRequestHelper;

class DeleteClickListener implements View.OnClickListener{
    final GroupRideSettingActivity activity;
    final String riderId;
    /**
     * This view, not the one passed to onClick, is what removeRider later receives.
     */
    final View view;
    DeleteClickListener(GroupRideSettingActivity activity, String riderId, View view){
        this.activity = activity;
        this.riderId = riderId;
        this.view = view;
    }
    @Override
    public void onClick(View view) {
        DialogHelper.showLoadingDialog(activity, activity.getString(R.string.group_deleting), activity.getString(R.string.loading_message));
        VolleyRequestHelper.checkServerVersion(activity, new PermissionResultCallback(this));
    }
}
