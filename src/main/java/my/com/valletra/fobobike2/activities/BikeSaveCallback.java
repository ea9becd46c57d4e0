/*
 * Receives the result of saving a new bike document and reacts on the install screen. Success
 * posts a SaveSuccessRunnable and a forbidden result posts a RefreshAfterSaveRunnable, both to the
 * UI thread. A failure or a lost connection logs the case and shows the same update-failed
 * warning.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;

import app.document.DialogHelper;
import app.document.DocumentHelper;

class BikeSaveCallback implements DocumentHelper.SaveBikeListener {
    final Bike bike;
    final InstallBikeActivity activity;
    BikeSaveCallback(InstallBikeActivity activity, Bike bike) {
        this.activity = activity;
        this.bike = bike;
    }

    @Override
    public void onResult(String bikeId, final String profileName){
        activity.runOnUiThread(new SaveSuccessRunnable(this, bikeId, profileName));
    }

    @Override
    public void onForbidden(){
        activity.runOnUiThread(new RefreshAfterSaveRunnable(this));
    }

    @Override
    public void onFailure(String errorMsg){
        Log.e("InstallBikeActivity", "onError: " + errorMsg);
        // This warning is shown from the thread that delivered the result, not posted through
        // runOnUiThread as the other two results are.
        DialogHelper.showWarningInfo(activity, activity.getString(R.string.title_error),
                activity.getString(R.string.msg_update_bike_fail_error), null);
    }

    @Override
    public void onNoInternetConnection(){
        Log.e("InstallBikeActivity", "onNoInternetConnection: ");
        DialogHelper.showWarningInfo(activity, activity.getString(R.string.title_error),
                activity.getString(R.string.msg_update_bike_fail_error), null);
    }
}
