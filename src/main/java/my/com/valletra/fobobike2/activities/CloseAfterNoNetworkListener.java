/*
 * Button handler for NoNetworkCheckRunnable's warning; it reaches the activity through that
 * runnable's LoadCallback and finishes it with no isNew check.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class CloseAfterNoNetworkListener implements DialogInterface.OnClickListener {
    final NoNetworkCheckRunnable runnable;
    CloseAfterNoNetworkListener(NoNetworkCheckRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        runnable.callback.activity.finish();
    }
}
