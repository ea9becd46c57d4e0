/*
 * Handles the remove button for the dialog tied to an AttachmentServerErrorRunnable. It reloads
 * the case list, closes the confirm dialog and deletes the stored attachment image.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

import my.com.valletra.fobobike2.FoboApplication;

import app.document.DialogHelper;

class ServerErrorRemoveListener implements DialogInterface.OnClickListener {
  final AttachmentServerErrorRunnable serverErrorRunnable;
  
  ServerErrorRemoveListener(AttachmentServerErrorRunnable serverErrorRunnable) {
    this.serverErrorRunnable = serverErrorRunnable;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    serverErrorRunnable.uploadCallback.activity.refreshCaseList();
    DialogHelper.dismissConfirmDialog();
    // The file is the attachment name with .png added, in the app's external files directory, e.g.
    // abc becomes abc.png. If it is absent, nothing is deleted and no log line is written.
    File logFile = new File(FoboApplication.instance.getExternalFilesDir(null), this.serverErrorRunnable.uploadCallback.attachmentName + ".png");
    if (logFile.exists()) {
      logFile.delete();
      Log.e("SupportActivity", "onClick: attachment removed");
    } 
  }
}
