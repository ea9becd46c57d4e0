package my.com.valletra.fobobike2.activities;

class FoboBaseActivity$NegativeClickRunnable implements Runnable {

    final FoboBaseActivity$NegativeClickListener listener;

    FoboBaseActivity$NegativeClickRunnable(FoboBaseActivity$NegativeClickListener someObject) {
        this.listener = someObject;
    }

    public void run() {
        // false marks the negative answer. PositiveClickRunnable passes true.
        listener.activity.submitAdvertisementResponse(listener.advertisementId, false);
    }
}
