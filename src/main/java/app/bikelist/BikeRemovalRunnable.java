/*
 * Runs on the UI thread once the removal version check reports. It closes the loading dialog and
 * shows a not-found warning when the check failed. Otherwise it calls the fragment's unshareBike
 * for a shared bike or deleteBike for an owned one, and each of those asks for confirmation first.
 */
package app.bikelist;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class BikeRemovalRunnable implements Runnable {
    final BikeRemovalCallback callback;
    final boolean isVersionOk;

    BikeRemovalRunnable(BikeRemovalCallback callback, boolean isVersionOk) {
        this.callback = callback;
        this.isVersionOk = isVersionOk;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        if (!isVersionOk) {
            String message = FoboApplication.instance.getString(R.string.TEXT_INFO_4);
            DialogHelper.showWarningInfo(callback.fragment.getContext(), FoboApplication.instance.getString(R.string.BIKE_NOT_FOUND), message, null);
            return;
        }

        BikeRemovalCallback c = callback;
        if (c.isSharee) {
            c.fragment.unshareBike(c.bike, c.bikeId, c.bikeName);
            return;
        }
        c.fragment.deleteBike(c.bike, c.bikeId, c.bikeName);
    }
}
