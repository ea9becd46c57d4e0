/*
 * Ends an upload by reloading the support case list and closing the loading dialog.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

class SuccessRunnable implements Runnable {
  final AttachmentUploadCallback uploadCallback;
  
  SuccessRunnable(AttachmentUploadCallback uploadCallback) {
    this.uploadCallback = uploadCallback;
  }
  
  @Override
  public void run() {
    uploadCallback.activity.refreshCaseList();
    DialogHelper.dismissLoadingDialog();
  }
}
