/*
 * Takes the email and text submitted in the comment dialog and hands them to a SendRunnable on the
 * UI thread for checking.
 */
package my.com.valletra.fobobike2.activities;

import app.dialogs.CommentDialog;

import my.com.valletra.fobobike2.FoboApplication;

class SendListener implements CommentDialog.CommentCallback {
  final AttachClickListener attachListener;
  
  SendListener(AttachClickListener attachListener) {
    this.attachListener = attachListener;
  }

  @Override
  public void onSubmit(final String email, final String content) {
    // With no current activity there is no UI thread to post to, so the submission is dropped and
    // nothing is shown.
    if (FoboApplication.instance.getCurrentActivity() != null) {
      FoboApplication.instance.getCurrentActivity().runOnUiThread(new SendRunnable(this, email, content));
    }
  }
}
