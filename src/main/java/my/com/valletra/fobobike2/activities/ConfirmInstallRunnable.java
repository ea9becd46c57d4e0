/*
 * Runs on the UI thread and passes the four values held by its ConfirmInstallClickListener to
 * requestInstallPermissions in the same order.
 */
package my.com.valletra.fobobike2.activities;

class ConfirmInstallRunnable implements Runnable {

    final ConfirmInstallClickListener parent;


    ConfirmInstallRunnable(ConfirmInstallClickListener parent) {
        this.parent = parent;
    }


    @Override
    public void run() {
        parent.activity.requestInstallPermissions(parent.firstFlag, parent.secondFlag, parent.position, parent.text);
    }


}
