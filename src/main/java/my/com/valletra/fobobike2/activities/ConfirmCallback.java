/*
 * Receives the code from the feedback confirmation step. It posts a ConfirmResultRunnable carrying
 * that code to the current activity's UI thread, where it is combined with the email and text held
 * by the SendRunnable.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.FoboApplication;

import helpers.FeedbackHelper;

class ConfirmCallback implements FeedbackHelper.FeedbackConfirmListener {
  final SendRunnable sendRunnable;
  
  ConfirmCallback(SendRunnable sendRunnable) {
    this.sendRunnable = sendRunnable;
  }

  @Override
  public void onConfirm(final int code) {
    FoboApplication.instance.getCurrentActivity().runOnUiThread(new ConfirmResultRunnable(this, code));
  }
}
