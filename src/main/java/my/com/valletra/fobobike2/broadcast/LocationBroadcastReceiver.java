/*
 * Reacts to location provider changes for a logged-in user. When both the network and GPS
 * providers are off, it marks location as disabled, may stop Bluetooth scanning and shows a
 * notification. When either provider is on, it clears that notification, marks location as enabled
 * and resumes continuous scanning if Bluetooth is also on. Exceptions are logged and sent to the
 * crash reporter.
 */
package my.com.valletra.fobobike2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import my.com.valletra.fobobike2.activities.FoboBaseActivity;

import app.document.BluetoothHelper;
import app.document.CrashLogReporter;
import app.document.LocationHelper;
import app.document.NotificationHelper;
import app.document.UserSession;

public class LocationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // This guard sits inside the try block, unlike in the Bluetooth receiver, but it
            // returns before anything can throw.
            if(context == null || intent == null)
                return;

            if (UserSession.isLoggedIn()) {
                if(intent.getAction() != null && intent.getAction().matches("android.location.PROVIDERS_CHANGED")){
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean isNetworkProviderActive = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    boolean isGpsProviderActive = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // Location counts as off only when both providers are disabled, so GPS alone
                    // or network alone is enough to take the enabled branch.
                    if (!isNetworkProviderActive && !isGpsProviderActive) {
                        FoboBaseActivity.isLocationEnabled = false;
                        // Scanning is stopped only when FoboBaseActivity.isUpToAndroid11 returns
                        // true; otherwise it keeps running while location is off.
                        if(FoboBaseActivity.isUpToAndroid11()){
                            BluetoothHelper.stopScan2();
                        }

                        NotificationHelper.createLocationNotification(context);
                    } else {
                        NotificationHelper.cancelLocationNotification();

                        FoboBaseActivity.isLocationEnabled = true;
                        // Scanning restarts only when LocationHelper also reports location as
                        // available and Bluetooth is on.
                        if(LocationHelper.isLocationAvailable(context) && BluetoothHelper.isBluetoothEnabled()){
                            BluetoothHelper.startScanContinuous();
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Log.e("locationBroadcast", String.valueOf(e.getMessage()));

            // The report uses the names "onReceive" and "locationBroadcastReceiver", and its empty
            // listener ignores whether sending succeeded.
            CrashLogReporter.sendCrashReport(context, "onReceive", "locationBroadcastReceiver", e.getMessage(), new CrashLogReporter.CrashReportListener(){

                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onNoInternetConnection() {

                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {

                }
            });

        }

    }
}
