/*
 * Checks the submitted email on the UI thread and shows a toast for an empty or malformed address.
 * Otherwise it opens a loading dialog and starts feedback confirmation, whose result comes back
 * through ConfirmCallback.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;
import helpers.FeedbackHelper;
import app.document.ToastHelper;

class SendRunnable implements Runnable {
  final SendListener sendListener;

  final String email;

  final String content;

  SendRunnable(SendListener sendListener, String email, String content) {
    this.sendListener = sendListener;
    this.email = email;
    this.content = content;
  }

  @Override
  public void run() {
    // Only an exactly empty string counts as missing. A value made only of spaces passes here and
    // reaches isValidEmail empty once its spaces are stripped. The validity check sees the
    // stripped address, but ConfirmResultRunnable later sends the unstripped email field.
    if (this.email.equals("")) {
      ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), this.sendListener.attachListener.activity.getString(R.string.error_no_email_address), false);

    } else if (!this.sendListener.attachListener.activity.isValidEmail(this.email.replace(" ", ""))) {
      ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), this.sendListener.attachListener.activity.getString(R.string.error_wrong_email), false);

    } else {
      DialogHelper.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), this.sendListener.attachListener.activity.getString(R.string.processing), this.sendListener.attachListener.activity.getString(R.string.loading));
      FeedbackHelper.confirmFeedback(FoboApplication.instance, new ConfirmCallback(this));
    }
  }
}
