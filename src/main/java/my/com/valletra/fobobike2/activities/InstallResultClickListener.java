/*
 * Handler for the install result dialog. Any button posts an InstallResultRunnable with both flags
 * and the dialog, so the runnable can dismiss the dialog or advance sensor setup.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class InstallResultClickListener implements
        DialogInterface.OnClickListener {

    final NewSensorActivity activity;
    final boolean firstFlag;
    final boolean secondFlag;


    InstallResultClickListener(NewSensorActivity activity, boolean firstFlag, boolean secondFlag) {
        this.activity = activity;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.runOnUiThread(new InstallResultRunnable(this, dialog));
    }
}
