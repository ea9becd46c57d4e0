/*
 * Closes the install screen when the user taps the gateway warning dialog, reaching the activity
 * through the runnable and its upload callback.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class GatewayErrorDialogListener implements DialogInterface.OnClickListener {
    final GatewayErrorRunnable runnable;

    GatewayErrorDialogListener(GatewayErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.activity.finish();
    }
}
