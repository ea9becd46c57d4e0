/*
 * Carries the arguments of a bike removal through the asynchronous server version check started by
 * confirmRemoveBike. When the check reports, the result goes to a BikeRemovalRunnable on the
 * current activity's UI thread; if no activity is current, it is dropped.
 */
package app.bikelist;

import android.app.Activity;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.models.Bike;

import app.document.VolleyRequestHelper;

class BikeRemovalCallback implements VolleyRequestHelper.BooleanCallback {
    final BikeListPagerFragment fragment;
    final boolean isSharee;
    final Bike bike;
    final String bikeId;
    final String bikeName;

    BikeRemovalCallback(BikeListPagerFragment fragment, boolean sharee, Bike bike, String bikeId, String bikeName) {
        this.fragment = fragment;
        this.isSharee = sharee;
        this.bike = bike;
        this.bikeId = bikeId;
        this.bikeName = bikeName;
    }

    @Override
    public void onVersionChecked(boolean isVersionOk) {
        Activity activity = FoboApplication.instance.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new BikeRemovalRunnable(this, isVersionOk));
    }
}
