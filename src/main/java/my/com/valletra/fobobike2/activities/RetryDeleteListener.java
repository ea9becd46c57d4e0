/*
 * Yes-button handler for ConfirmDeleteRunnable's dialog: it goes back through the runnable,
 * PermissionResultCallback and DeleteClickListener to call removeRider with the stored rider id
 * and view.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class RetryDeleteListener implements DialogInterface.OnClickListener {
    final ConfirmDeleteRunnable runnable;
    RetryDeleteListener(ConfirmDeleteRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        runnable.callback.listener.activity.removeRider(runnable.callback.listener.riderId, runnable.callback.listener.view);
    }
}
