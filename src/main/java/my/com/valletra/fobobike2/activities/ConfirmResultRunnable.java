/*
 * Runs on the UI thread and starts the log-zipping feedback send on the activity reached through
 * the listener chain. It passes along the email, the text and the confirmation code.
 */
package my.com.valletra.fobobike2.activities;

class ConfirmResultRunnable implements Runnable {
  final ConfirmCallback confirmCallback;
  
  final int code;

  ConfirmResultRunnable(ConfirmCallback confirmCallback, int code) {
    this.confirmCallback = confirmCallback;
    this.code = code;
  }

  @Override
  public void run() {
    confirmCallback.sendRunnable.sendListener.attachListener.activity.sendFeedbackWithLogs(confirmCallback.sendRunnable.email, confirmCallback.sendRunnable.content, code);
  }
}
