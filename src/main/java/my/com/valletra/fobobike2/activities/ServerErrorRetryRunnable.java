/*
 * Repeats the attachment upload using the log id, support id and attachment name stored on the
 * upload callback. It reaches that callback through the retry listener and its server-error
 * runnable.
 */
package my.com.valletra.fobobike2.activities;

class ServerErrorRetryRunnable implements Runnable {
  final ServerErrorRetryListener retryListener;
  
  ServerErrorRetryRunnable(ServerErrorRetryListener retryListener) {
    this.retryListener = retryListener;
  }
  
  @Override
  public void run() {
    AttachmentUploadCallback uploadCallback = retryListener.serverErrorRunnable.uploadCallback;
    uploadCallback.activity.uploadAttachment(uploadCallback.logId, uploadCallback.supportId, uploadCallback.attachmentName);
  }
}
