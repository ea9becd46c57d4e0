/*
 * Shows the feedback dialog on each click. It passes the dialog three listeners, each built around
 * this listener so they can reach the owning activity through its activity field.
 */
package my.com.valletra.fobobike2.activities;

import android.view.View;

import app.document.DialogHelper;

class AttachClickListener implements View.OnClickListener {
  final SupportActivity activity;
  AttachClickListener(SupportActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    DialogHelper.showFeedbackDialog(this.activity, new FeedbackCancelListener(this), new ResetListener(this), new SendListener(this));
  }
}
