/*
 * Repeats an attachment upload on the UI thread. It reads the log id, support id and attachment
 * name kept on the upload callback, which it reaches through the retry listener.
 */
package my.com.valletra.fobobike2.activities;

class BadRequestRetryRunnable implements Runnable {
  final BadRequestRetryListener retryListener;
  
  BadRequestRetryRunnable(BadRequestRetryListener retryListener) {
    this.retryListener = retryListener;
  }
  
  @Override
  public void run() {
    AttachmentUploadCallback uploadCallback = retryListener.badRequestRunnable.uploadCallback;
    uploadCallback.activity.uploadAttachment(uploadCallback.logId, uploadCallback.supportId, uploadCallback.attachmentName);
  }
}
