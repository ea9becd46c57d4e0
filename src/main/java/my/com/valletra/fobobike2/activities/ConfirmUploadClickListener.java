/*
 * Positive-button handler for an upload confirmation dialog; it keeps the activity, group id and
 * image file name so that StartUploadRunnable can show the wait dialog and start uploadGroupImage
 * on the UI thread.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ConfirmUploadClickListener implements DialogInterface.OnClickListener {
    final GroupRideSettingActivity activity;
    final String groupId;
    final String fileName;

    ConfirmUploadClickListener(GroupRideSettingActivity activity, String groupId, String fileName) {
        this.activity = activity;
        this.groupId = groupId;
        this.fileName = fileName;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.runOnUiThread(new StartUploadRunnable(this));
    }
}
