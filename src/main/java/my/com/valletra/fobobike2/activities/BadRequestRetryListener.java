/*
 * Handles the retry button of the dialog BadRequestRunnable shows. It posts a
 * BadRequestRetryRunnable to the activity's UI thread, and that runnable repeats the upload.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class BadRequestRetryListener implements DialogInterface.OnClickListener {
  final BadRequestRunnable badRequestRunnable;
  
  BadRequestRetryListener(BadRequestRunnable badRequestRunnable) {
    this.badRequestRunnable = badRequestRunnable;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    badRequestRunnable.uploadCallback.activity.runOnUiThread(new BadRequestRetryRunnable(this));
  }
}
