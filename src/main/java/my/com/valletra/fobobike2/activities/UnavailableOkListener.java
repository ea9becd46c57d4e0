/*
 * Reloads the support case list when the button of the server-error warning shown by
 * UnavailableRunnable is clicked.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

class UnavailableOkListener implements DialogInterface.OnClickListener {
  final UnavailableRunnable unavailableRunnable;
  
  UnavailableOkListener(UnavailableRunnable unavailableRunnable) {
    this.unavailableRunnable = unavailableRunnable;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    unavailableRunnable.uploadCallback.activity.refreshCaseList();
  }
}
