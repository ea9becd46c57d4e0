/*
 * Closes the install screen when the user taps the server-error warning dialog, reaching the
 * activity through the runnable and its upload callback.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ServerErrorDialogListener implements DialogInterface.OnClickListener {
    final ServerErrorRunnable runnable;

    ServerErrorDialogListener(ServerErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.activity.finish();
    }
}
