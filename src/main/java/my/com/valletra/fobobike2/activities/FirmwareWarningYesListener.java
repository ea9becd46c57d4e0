/*
 * Handles the accept choice of the outdated-firmware warning by posting FirmwareWarningProceedTask
 * to the activity's UI thread instead of calling verifyVersionForConnect directly.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class FirmwareWarningYesListener implements DialogInterface.OnClickListener {
    final SensorTypeCheckTask task;

    FirmwareWarningYesListener(SensorTypeCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        task.listener.activity.runOnUiThread(new FirmwareWarningProceedTask(this));
    }
}
