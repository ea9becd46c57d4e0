/*
 * Reacts to system Bluetooth on/off broadcasts for a logged-in user. When the adapter turns off,
 * it either broadcasts a stop request or marks Bluetooth as disabled, stops scanning and, if the
 * service is running, shows a notification. When the adapter turns on, it clears that
 * notification, resumes continuous scanning if location is also available, and may start the
 * foreground service. Any exception is logged and passed to the crash reporter, so a failure never
 * escapes the receiver.
 */
package my.com.valletra.fobobike2.broadcast;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.services.FoboService;

import app.document.BluetoothHelper;
import app.document.CrashLogReporter;
import app.document.LocationHelper;
import app.document.NotificationHelper;
import app.document.UserSession;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    /**
     * Looks for a running service whose component class name equals the given class's fully
     * qualified name, returning false when none matches.
     */
    private boolean isFoboServiceRunning(Context context, Class<?> serviceClass) {
        Log.e("beta", "isFoboServiceRunning");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.e("beta", "return true");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Fobo Bike 2", "BluetoothBroadcast onReceive");
        // A null context or intent is dropped before the try block, so it is neither handled nor
        // reported.
        if(context == null || intent == null)
            return;

        try {
            if (UserSession.isLoggedIn()) {
                Log.e("Fobo Bike 2", "BluetoothBroadcast onReceive");
                // Only the adapter state-change action is handled; other actions fall through and
                // do nothing.
                if (intent.getAction() != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    Log.e("Fobo Bike 2", "BluetoothAdapter.STATE_OFF");
                    if (UserSession.isLoggedIn()) {
                        Log.e("Fobo Bike 2", "User login");
                        // The new state comes from EXTRA_STATE with -1 as the default, so a
                        // missing extra matches neither the off nor the on branch.
                        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                            Log.e("Fobo Bike 2", "BluetoothAdapter.STATE_OFF");

                            // With auto-stop enabled, the receiver only sends an app-scoped
                            // "stopfobomidgetservice" broadcast and skips the flag update, scan
                            // stop and notification below.
                            if(FoboApplication.instance.getBooleanPreference("BLUETOOTH_AUTO_STOP", false)){
                                Intent stopIntent = new Intent("stopfobomidgetservice");
                                stopIntent.setPackage(context.getPackageName());
                                context.sendBroadcast(stopIntent);
                            }
                            else{
                                FoboBaseActivity.isBluetoothEnabled = false;
                                BluetoothHelper.stopScan2();

                                // The notification is shown only while FoboService is running, so
                                // Bluetooth being off with no service raises no notification.
                                if(isFoboServiceRunning(context, FoboService.class)){
                                    NotificationHelper.createBluetoothNotification(context);
                                }
                            }
                        }
                        else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON){
                            Log.e("Fobo Bike 2", "BluetoothAdapter.STATE_ON");
                            NotificationHelper.cancelBluetoothNotification();

                            FoboBaseActivity.isBluetoothEnabled = true;
                            // Scanning restarts only when location is available as well as
                            // Bluetooth, so turning Bluetooth on while location is off starts no
                            // scan.
                            if(LocationHelper.isLocationAvailable(context) && BluetoothHelper.isBluetoothEnabled()){
                                BluetoothHelper.startScanContinuous();
                            }
                            
                            // The running-service check keeps an already running FoboService from
                            // being started a second time when auto-start is enabled.
                            if(FoboApplication.instance.getBooleanPreference("BLUETOOTH_AUTO_START", false) && !isFoboServiceRunning(context, FoboService.class)){
                                Intent serviceIntent = new Intent(context, FoboService.class);
                                context.startForegroundService(serviceIntent);
                            }
                        }
                    }
                    else {
                        Log.e("Fobo Bike 2", "User not login or Service is not running");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("BluetoothBroadcast", String.valueOf(e.getMessage()));

            // The failure is reported with the method and receiver names, and each listener
            // callback is empty, so the outcome of the report is ignored.
            CrashLogReporter.sendCrashReport(context, "onReceive", "bluetoothBroadcastReceiver", e.getMessage(), new CrashLogReporter.CrashReportListener(){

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
