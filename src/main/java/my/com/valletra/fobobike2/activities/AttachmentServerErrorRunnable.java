/*
 * Runs on the UI thread after an attachment upload ended in a server error. It drops the loading
 * dialog and asks the user whether to retry or remove the attachment.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

import my.com.valletra.fobobike2.R;

class AttachmentServerErrorRunnable implements Runnable {
  final AttachmentUploadCallback uploadCallback;

  AttachmentServerErrorRunnable(AttachmentUploadCallback uploadCallback) {
    this.uploadCallback = uploadCallback;
  }

  @Override
  public void run() {
    DialogHelper.dismissLoadingDialog();
    // Retry is the positive button and Remove the negative one. Both listeners receive this
    // runnable, and through it they reach the callback's activity and its attachment fields.
    DialogHelper.showConfirmDialog(this.uploadCallback.activity, this.uploadCallback.activity.getString(R.string.feedback_failure_title), this.uploadCallback.activity.getString(R.string.case_submission_failed) + "\n\n" + this.uploadCallback.activity.getString(R.string.msg_remove_retry), this.uploadCallback.activity.getString(R.string.retry), this.uploadCallback.activity.getString(R.string.remove), new ServerErrorRetryListener(this), new ServerErrorRemoveListener(this));
  }
}
