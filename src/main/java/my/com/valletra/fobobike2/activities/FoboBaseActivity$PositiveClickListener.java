package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

/**
 * Dialog button handler that answers the advertisement with id advertisementId as accepted.
 */
class FoboBaseActivity$PositiveClickListener implements android.content.DialogInterface.OnClickListener {

    final FoboBaseActivity activity;

    final String advertisementId;

    FoboBaseActivity$PositiveClickListener(FoboBaseActivity someObject, String str) {
        this.activity = someObject;
        this.advertisementId = str;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The answer is submitted from a runnable posted through runOnUiThread.
        activity.runOnUiThread(new FoboBaseActivity$PositiveClickRunnable(this));
    }
}
