package my.com.valletra.fobobike2.activities;

class ResumeInstallRunnable implements Runnable {

    final FirmwareUpdateClickListener parent;


    ResumeInstallRunnable(FirmwareUpdateClickListener parent) {
        this.parent = parent;
    }


    /**
     * The parent chain leads back to FirmwareCheckClickListener, whose position is used.
     */
    @Override
    public void run() {
        parent.parent.parent.activity.verifyVersionForSync(parent.parent.parent.position);
    }


}
