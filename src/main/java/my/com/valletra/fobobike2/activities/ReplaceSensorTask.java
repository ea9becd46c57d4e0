/*
 * Calls verifyVersionForRotate with two positions: first the one held by the dialog task's
 * callback, then the one chosen in the dialog.
 */
package my.com.valletra.fobobike2.activities;

class ReplaceSensorTask implements Runnable {

    final ReplaceSensorListener listener;

    ReplaceSensorTask(ReplaceSensorListener replaceSensorListener) {
        this.listener = replaceSensorListener;
    }

    @Override
    public void run() {
        this.listener.dialogTask.callback.activity.verifyVersionForRotate(this.listener.dialogTask.callback.position, this.listener.position);
    }
}
