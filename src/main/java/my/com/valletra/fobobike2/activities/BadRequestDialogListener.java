/*
 * Closes the install screen when the user taps the bad-request warning dialog, reaching the
 * activity through the runnable and its upload callback.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class BadRequestDialogListener implements DialogInterface.OnClickListener {
    final UploadBadRequestRunnable runnable;
    BadRequestDialogListener(UploadBadRequestRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.activity.finish();
    }
}
