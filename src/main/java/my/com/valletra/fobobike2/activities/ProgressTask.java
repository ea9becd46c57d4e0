/*
 * Updates the loading dialog's progress on the UI thread from the counts captured when
 * InstallationHelper reported them; for example, current 3 and total 10 show 3 of 10.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

class ProgressTask implements Runnable {

    final ProgressListener listener;
    final int current;
    final int total;

    ProgressTask(ProgressListener progressListener, int current, int total) {
        this.listener = progressListener;
        this.current = current;
        this.total = total;
    }

    @Override
    public void run() {
        DialogHelper.setLoadingProgress(this.current, this.total);
    }
}
