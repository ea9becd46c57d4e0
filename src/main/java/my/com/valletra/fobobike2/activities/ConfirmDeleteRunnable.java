/*
 * Runs on the UI thread with the boolean that PermissionResultCallback passes on. It first closes
 * the loading dialog that DeleteClickListener opened. It then either asks the user to confirm
 * removing the rider from the group or shows a permission error. Confirming goes to
 * RetryDeleteListener, which performs the removal.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class ConfirmDeleteRunnable implements Runnable {
    final boolean permission;
    final PermissionResultCallback callback;
    ConfirmDeleteRunnable(PermissionResultCallback callback, boolean hasPermission){
        this.callback = callback;
        this.permission = hasPermission;
    }
    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        if(permission){
            // The message is formatted with the rider id and the activity's group name, and the no
            // button gets a null listener.
            DialogHelper.showConfirmDialog(callback.listener.activity, callback.listener.activity.getString(R.string.popup_delete), String.format(callback.listener.activity.getString(R.string.group_rider_delete_message),
                    callback.listener.riderId, callback.listener.activity.groupName), callback.listener.activity.getString(R.string.popup_yes),
                    callback.listener.activity.getString(R.string.popup_no),
                    new RetryDeleteListener(this), null);
        }else{
            DialogHelper.showWarningInfo(callback.listener.activity, callback.listener.activity.getString(R.string.general_error), callback.listener.activity.getString(R.string.group_permission_error),
                    null);
        }
    }
}
