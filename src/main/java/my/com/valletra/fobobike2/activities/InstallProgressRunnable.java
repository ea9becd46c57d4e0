/*
 * Updates the loading dialog's progress on the UI thread with the current and total values
 * captured when the progress callback fired.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

class InstallProgressRunnable implements Runnable {

    final InstallProgressListener parent;
    final int current;
    final int total;


    InstallProgressRunnable(InstallProgressListener parent, int current, int total) {
        this.parent = parent;
        this.current = current;
        this.total = total;
    }


    @Override
    public void run() {
        DialogHelper.setLoadingProgress(current, total);
    }
}
