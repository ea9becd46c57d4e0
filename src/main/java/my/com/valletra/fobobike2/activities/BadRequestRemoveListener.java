/*
 * Handles the remove button of the confirm dialog that BadRequestRunnable shows. It reloads the
 * case list, closes the dialog and deletes the attachment image.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

import my.com.valletra.fobobike2.FoboApplication;

import app.document.DialogHelper;

class BadRequestRemoveListener implements DialogInterface.OnClickListener {
  final BadRequestRunnable badRequestRunnable;

  BadRequestRemoveListener(BadRequestRunnable badRequestRunnable) {
    this.badRequestRunnable = badRequestRunnable;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    badRequestRunnable.uploadCallback.activity.refreshCaseList();
    DialogHelper.dismissConfirmDialog();
    // The image path is the attachment name plus .png in the external files directory, e.g. abc
    // becomes abc.png, which matches the name uploadAttachment sends. A missing file is simply
    // skipped.
    File logFile = new File(FoboApplication.instance.getExternalFilesDir(null), badRequestRunnable.uploadCallback.attachmentName + ".png");
    if (logFile.exists()) {
      logFile.delete();
      Log.e("SupportActivity", "onClick: attachment removed");
    } 
  }
}
