/*
 * Dismisses the feedback dialog through DialogHelper when the dialog button this listener is
 * registered on is clicked.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import app.document.DialogHelper;

class ResetListener implements DialogInterface.OnClickListener {
  final AttachClickListener attachListener;
  
  ResetListener(AttachClickListener attachListener) {
    this.attachListener = attachListener;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    DialogHelper.dismissFeedbackDialog();
  }
}
