/*
 * Receives the result of one SupportActivity attachment upload and picks a runnable by response
 * code, which then handles the result on the activity's UI thread. The activity, log, support case
 * and attachment name are kept here, and each runnable reads them back through this callback.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import app.document.ImageUploadHelper;

class AttachmentUploadCallback implements ImageUploadHelper.UploadResultListener {
  final SupportActivity activity;
  
  final String logId;
  
  final String supportId;

  final String attachmentName;

  AttachmentUploadCallback(SupportActivity activity, String logId, String supportId, String attachmentName) {
    this.activity = activity;
    this.logId = logId;
    this.supportId = supportId;
    this.attachmentName = attachmentName;
  }
  
  @Override
  public void onUploadResult(int code, String message, String link) {
    // Every result is logged, even a success, at error level with its code, message and link,
    // before the switch picks a handler.
    Log.e("SupportActivity", "uploadAttachmentToServer: " + "onExecute: " + "responseCode = " + code + ", message = " + message + ", link = " + link);
    // Every result is handled on the UI thread. Codes other than 200, 400 and 502 are handled as a
    // server error.
    switch (code) {
    
      case 200:
        activity.runOnUiThread(new SuccessRunnable(this));
        break;

      case 400:
        // Only the 400 branch passes the server's message on to its runnable.
        activity.runOnUiThread(new BadRequestRunnable(this, message));
        break;

      case 500:
        activity.runOnUiThread(new AttachmentServerErrorRunnable(this));
        break;
        
      case 502:
        activity.runOnUiThread(new UnavailableRunnable(this));
        break;

      default:
        activity.runOnUiThread(new AttachmentServerErrorRunnable(this));
        break;
    } 
  }
}
