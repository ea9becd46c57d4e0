/*
 * Button handler for LoadErrorRunnable's warning, which that runnable shows only when isNew is
 * true; so it finishes the activity without checking isNew again.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ExitAfterLoadErrorListener implements DialogInterface.OnClickListener {
    final LoadErrorRunnable runnable;
    ExitAfterLoadErrorListener(LoadErrorRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        runnable.callback.activity.finish();
    }
}
