/*
 * Swaps the loading dialog for a retry-or-remove confirm dialog whose text is taken from the error
 * message.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

import my.com.valletra.fobobike2.R;

class BadRequestRunnable implements Runnable {
  final AttachmentUploadCallback uploadCallback;
  
  final String message;
  
  BadRequestRunnable(AttachmentUploadCallback uploadCallback, String message) {
    this.uploadCallback = uploadCallback;
    this.message = message;
  }
  
  @Override
  public void run() {
    DialogHelper.dismissLoadingDialog();
    // Keeps only letters, digits, colons, commas, periods and spaces. It then shows the text after
    // the first colon of the second comma-separated part, e.g. {"code":400,"message":"Bad file"}
    // becomes code:400,message:Bad file and shows Bad file. Without such a part the whole cleaned
    // text is shown.
    String cleanedString = this.message.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]", "");
    String[] data = cleanedString.split(",");
    String messageText = cleanedString;
    if (data.length > 1) {
      String[] parts = data[1].split(":");
      if (parts.length > 1) {
        messageText = parts[1];
      }
    }
    DialogHelper.showConfirmDialog(this.uploadCallback.activity, this.uploadCallback.activity.getString(R.string.feedback_failure_title), messageText + "\n\n" + this.uploadCallback.activity.getString(R.string.msg_remove_retry), this.uploadCallback.activity.getString(R.string.retry), this.uploadCallback.activity.getString(R.string.remove), new BadRequestRetryListener(this), new BadRequestRemoveListener(this));
  }
}
