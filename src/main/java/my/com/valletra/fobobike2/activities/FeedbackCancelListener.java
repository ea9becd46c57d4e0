/*
 * A dialog click listener whose click does nothing; it only keeps the AttachClickListener it was
 * made with.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class FeedbackCancelListener implements DialogInterface.OnClickListener {
  final AttachClickListener attachListener;
  
  FeedbackCancelListener(AttachClickListener attachListener) {
    this.attachListener = attachListener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
