/*
 * Confirm button of the dialog handled by DisableSensorClickListener. It posts a DeleteTask to the
 * UI thread, and that task performs the status change and the save.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DisableSensorClickListener listener;

    DeleteConfirmListener(DisableSensorClickListener deleteDialogListener) {
        this.listener = deleteDialogListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.activity.runOnUiThread(new DeleteTask(this));
    }
}
