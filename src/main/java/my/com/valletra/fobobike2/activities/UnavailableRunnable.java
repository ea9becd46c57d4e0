/*
 * Replaces the loading dialog with a server-error warning on the activity. Clicking its button
 * reloads the support case list through UnavailableOkListener.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

import my.com.valletra.fobobike2.R;

class UnavailableRunnable implements Runnable {
  final AttachmentUploadCallback uploadCallback;
  
  UnavailableRunnable(AttachmentUploadCallback uploadCallback) {
    this.uploadCallback = uploadCallback;
  }
  
  @Override
  public void run() {
    DialogHelper.dismissLoadingDialog();
    DialogHelper.showWarningInfo(this.uploadCallback.activity, this.uploadCallback.activity.getString(R.string.error_title), this.uploadCallback.activity.getString(R.string.server_error), new UnavailableOkListener(this));
  }
}
