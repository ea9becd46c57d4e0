/*
 * Dialog button handler that keeps the arguments for requestInstallPermissions and, on any button,
 * posts a ConfirmInstallRunnable to the UI thread, which reads these fields back.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ConfirmInstallClickListener implements
        DialogInterface.OnClickListener {

    final NewSensorActivity activity;
    final boolean firstFlag;
    final boolean secondFlag;
    final int position;
    final String text;


    ConfirmInstallClickListener(NewSensorActivity activity, boolean firstFlag, boolean secondFlag, int position, String text) {
        this.activity = activity;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.position = position;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index `which` is ignored, so every button of the dialog leads to the
        // permission request.
        activity.runOnUiThread(new ConfirmInstallRunnable(this));
    }
}
