/*
 * Button handler for the warning that ProfileUrlSuccessRunnable shows when no image URL is stored:
 * even on that success path, it finishes the activity only when isNew is true.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ExitAfterSuccessListener implements DialogInterface.OnClickListener {
    final ProfileUrlSuccessRunnable runnable;
    ExitAfterSuccessListener(ProfileUrlSuccessRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(runnable.callback.activity.isNew) {
            runnable.callback.activity.finish();
        }
    }
}
