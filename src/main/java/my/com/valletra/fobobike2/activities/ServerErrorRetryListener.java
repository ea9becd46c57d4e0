/*
 * Handles the retry button tied to an AttachmentServerErrorRunnable. It posts a
 * ServerErrorRetryRunnable to the activity's UI thread, and that runnable uploads the same
 * attachment again.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class ServerErrorRetryListener implements DialogInterface.OnClickListener {
  final AttachmentServerErrorRunnable serverErrorRunnable;
  
  ServerErrorRetryListener(AttachmentServerErrorRunnable serverErrorRunnable) {
    this.serverErrorRunnable = serverErrorRunnable;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    this.serverErrorRunnable.uploadCallback.activity.runOnUiThread(new ServerErrorRetryRunnable(this));
  }
}
