package my.com.valletra.fobobike2.activities;

class FoboBaseActivity$PositiveClickRunnable implements Runnable {

    final FoboBaseActivity$PositiveClickListener listener;

    FoboBaseActivity$PositiveClickRunnable(FoboBaseActivity$PositiveClickListener someObject) {
        this.listener = someObject;
    }

    public void run() {
        // true marks the positive answer. NegativeClickRunnable passes false for the same kind of
        // id.
        listener.activity.submitAdvertisementResponse(listener.advertisementId, true);
    }
}
