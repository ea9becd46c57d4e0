/*
 * Button handler for ImageErrorRunnable's try-again warning; it finishes the activity only when
 * isNew is true, and otherwise the screen stays open after the dialog closes.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ExitAfterImageErrorListener implements DialogInterface.OnClickListener {
    final ImageErrorRunnable runnable;
    ExitAfterImageErrorListener(ImageErrorRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(runnable.callback.activity.isNew) {
            runnable.callback.activity.finish();
        }
    }
}
