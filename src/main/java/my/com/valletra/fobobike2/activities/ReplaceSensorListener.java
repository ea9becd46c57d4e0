/*
 * Replace button of the dialog built by DuplicateSensorDialogTask. It keeps the position chosen in
 * the dialog and posts a ReplaceSensorTask that passes that position on.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ReplaceSensorListener implements DialogInterface.OnClickListener {

    final DuplicateSensorDialogTask dialogTask;
    final int position;

    ReplaceSensorListener(DuplicateSensorDialogTask duplicateSensorDialogTask, int position2) {
        this.dialogTask = duplicateSensorDialogTask;
        this.position = position2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialogTask.callback.activity.runOnUiThread(new ReplaceSensorTask(this));
    }
}
