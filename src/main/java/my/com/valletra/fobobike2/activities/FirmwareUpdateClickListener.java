package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

/**
 * Prompt handler that resumes through verifyVersionForSync. It does not check which button
 * was pressed.
 */
class FirmwareUpdateClickListener implements
        DialogInterface.OnClickListener {

    final FirmwareCheckRunnable parent;


    FirmwareUpdateClickListener(FirmwareCheckRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.parent.activity.runOnUiThread(new ResumeInstallRunnable(this));
    }
}
