package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

/**
 * Dialog button handler that answers the advertisement with id advertisementId as declined.
 */
class FoboBaseActivity$NegativeClickListener implements android.content.DialogInterface.OnClickListener {

    final FoboBaseActivity activity;

    final String advertisementId;

    FoboBaseActivity$NegativeClickListener(FoboBaseActivity someObject, String str) {
        this.activity = someObject;
        this.advertisementId = str;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.runOnUiThread(new FoboBaseActivity$NegativeClickRunnable(this));
    }
}
