/*
 * Button handler for MessageRunnable's server-message warning: it finishes the activity only when
 * isNew is true, and otherwise closing the dialog leaves the screen as it is.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ExitAfterMessageListener implements DialogInterface.OnClickListener {
    final MessageRunnable runnable;
    ExitAfterMessageListener(MessageRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(runnable.callback.activity.isNew) {
            runnable.callback.activity.finish();
        }
    }
}
