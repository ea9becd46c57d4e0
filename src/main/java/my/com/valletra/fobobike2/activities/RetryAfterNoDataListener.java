/*
 * Button handler for NoDataRetryRunnable's log-in-required warning, on the upload path, doing what
 * RetryAfterErrorListener does: it closes any loading dialog, calls BluetoothHelper.stopScan2,
 * then logs out if the activity reference is set.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import app.document.BluetoothHelper;
import app.document.DialogHelper;

class RetryAfterNoDataListener implements DialogInterface.OnClickListener {
    final NoDataRetryRunnable runnable;
    RetryAfterNoDataListener(NoDataRetryRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.stopScan2();
        // Session is no longer valid: sign the user out
        if(runnable.callback.activity != null) {
            runnable.callback.activity.logout();
        }
    }
}
