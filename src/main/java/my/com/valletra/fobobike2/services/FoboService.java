/*
 * Keeps a foreground service alive that runs continuous Bluetooth scanning, with an ongoing
 * notification whose Disable action stops everything. onCreate checks login and connectivity,
 * registers a receiver for the app-private stop action and builds the notification, and
 * onStartCommand starts the wear and group ride services. Stopping through Disable or a normal
 * destroy clears notifications and widgets, stops the companion services and scanning, and kills
 * the process if the sign-in preference is set. A restart flag makes onDestroy start the service
 * again instead. Static helpers start, stop and look up services by class.
 */
package my.com.valletra.fobobike2.services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.widgets.BikeWidgetProvider;
import my.com.valletra.fobobike2.widgets.ChangeBikeWidgetActivity;

import app.document.BluetoothHelper;
import app.document.ConnectivityHelper;
import app.document.CrashLogReporter;
import app.document.NotificationHelper;
import app.document.UserSession;

public class FoboService extends Service {

    /**
     * Set only once onCreate passes the login and connectivity checks. It is cleared by the stop
     * receiver and by a normal destroy.
     */
    public static FoboService instance;
    /**
     * The static notification fields are filled in by startForegroundNotification.
     * isNotificationActive reports false until it has run.
     */
    private static NotificationCompat.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    private static PendingIntent mainPendingIntent, disablePendingIntent;
    private static String channelId = "FOBO_channel_service";
    /**
     * When true, the next onDestroy resets the flag and starts this service again instead of
     * tearing down.
     */
    public static boolean isRestarting = false;
    private NotificationChannel channel;
    private Intent mainActivityIntent, stopIntent;
    private BroadcastReceiver stopReceiver;
    /**
     * Fobo Service will run in foreground to scan all Bikes and display widgets
     */
    public FoboService() {
    }

    /**
     * Start any class service
     * @param classService Service Class
     */
    public static void startServiceClass(Class classService){
        // Uses the application context, so it works from non-activity code.
        Intent intent = new Intent(FoboApplication.instance, classService);
        FoboApplication.instance.startService(intent);
    }

    /**
     * Stop any class service
     * @param classService Service Class
     */
    public static void stopServiceClass(Class classService){
        Intent intent = new Intent(FoboApplication.instance, classService);
        FoboApplication.instance.stopService(intent);
    }

    /**
     * Check notification status
     * @return True - Notifications active, False - No active notifications
     */
    public static boolean isNotificationActive(){
        Log.e("FoboService","isNotificationActive: ");
        // A null notificationManager means startForegroundNotification has not run, and this
        // returns false. Otherwise any active notification from this app counts.
        if(notificationManager != null && notificationManager.getActiveNotifications() != null &&
                notificationManager.getActiveNotifications().length > 0){
            Log.e("FoboService","getActiveNotifications = "+ Arrays.toString(notificationManager.getActiveNotifications()));
            return true;
        }else return false;
    }

    /**
     * Check if service is running or not
     * @param serviceClassName Full name of the service class
     * @return True - Service Running, False - Service not running
     */
    public static boolean isServiceRunning(String serviceClassName) {
        // Get an instance of the ActivityManager
        ActivityManager activityManager = (ActivityManager) FoboApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);

        // Iterate through the running services
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified names, so callers must pass Class.getName(), as
            // startServiceIfNotRunning does. Current Android versions list only the caller's own
            // services here.
            if (serviceClassName.equals(service.service.getClassName())) {
                // Service is running
                return true;
            }
        }

        // Service is not running
        return false;
    }

    /**
     * Start a service class if it is not running yet
     * @param classService Service Class
     */
    public static void startServiceIfNotRunning(Class classService){
        if(!isServiceRunning(classService.getName())){
            startServiceClass(classService);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, with no binding.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("Fobo Service", "Create");
        super.onCreate();

        // Check if the account is empty
        if(!UserSession.isLoggedIn()){
            // A logged-out user stops the service before scanning or the notification starts.
            Log.e("Fobo Service", "User NULL");
            stopSelf();
            return;
        }

        // Scanning starts before the connectivity check. When offline, onCreate returns with no
        // stop receiver, no foreground notification and instance left null.
        BluetoothHelper.startScanContinuous();
        if(!ConnectivityHelper.isConnected(this)){
            return;
        }
        instance = this;

        // Receiver for the stop action sent from the notification
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs when the notification's Disable action fires: it leaves the foreground,
                // stops itself, clears notifications and resets the widgets before stopping the
                // companion services.
                FoboService.this.stopForeground(true);
                FoboService.this.stopSelf();
                NotificationHelper.clearAll();

                // Redraw / detach widgets when service is stopped
                ChangeBikeWidgetActivity.onServiceStopped();
                BikeWidgetProvider.refreshWidget(true, null);
                BikeWidgetProvider.stopRefresh();
                BikeWidgetProvider.resetWidgetUi();

                instance = null;

                // Cancels the group ride alarm and its pending intent independently, each only
                // when non-null.
                if(GroupRideService.alarmManager!=null){
                    Log.e("ALARM_TRIGGER_BROADCAST","AlarmManager stop at fobo service");
                    GroupRideService.alarmManager.cancel(GroupRideService.alarmIntent);
                }

                if(GroupRideService.alarmIntent !=null){
                    Log.e("ALARM_TRIGGER_BROADCAST","pendingIntent stop at fobo service");
                    GroupRideService.alarmIntent.cancel();
                }
                
                // Stopping the services and unregistering are grouped so that one failure skips
                // the rest but still lets scanning stop below.
                try {
                    stopServiceClass(WearService.class);
                    stopServiceClass(OverlayService.class);
                    stopServiceClass(GroupRideService.class);
                    unregisterReceiver(stopReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BluetoothHelper.stopScanService();

                // The preference defaults to true. When set, it finishes every activity in the
                // current task, or with none open records SERVICE_DISABLE, then kills the app's
                // process.
                if (FoboApplication.instance.getBooleanPreference("IS_USER_SIGN_IN", true)) {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().finishAffinity();
                    } else {
                        FoboApplication.instance.putBooleanPreference("SERVICE_DISABLE", true);
                    }
                    ActivityManager am = (ActivityManager) FoboApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("my.com.valletra.fobobike2");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };

        mainActivityIntent = new Intent(this, FoboMainActivity.class);
        // Register the broadcast receiver with an IntentFilter for the specific action
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above the receiver must declare whether it is exported. Marking it not
            // exported limits the stop action to this app.
            registerReceiver(stopReceiver, new IntentFilter("stopfobomidgetservice"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, new IntentFilter("stopfobomidgetservice"));
        }

        stopIntent = new Intent("stopfobomidgetservice");
        // Setting the package makes the Disable broadcast explicit to this app, so the receiver
        // registered above gets it.
        stopIntent.setPackage(getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, a PendingIntent must declare mutability. This one is immutable.
            disablePendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            disablePendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        // Start foreground
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Fobo Service", "Start");
        // Logged-out starts return START_NOT_STICKY so the system does not recreate the service.
        // Otherwise the companions are started if missing and the service is sticky.
        if(!UserSession.isLoggedIn()){
            return START_NOT_STICKY;
        }
        // Start WearService and Group Ride Service
        startServiceIfNotRunning(WearService.class);
        startServiceIfNotRunning(GroupRideService.class);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("Fobo Service", "Destroy");
        // The restart path only unregisters the receiver and starts a new instance. Widgets,
        // companions and scanning are left running.
        if (isRestarting) {
            isRestarting = false;
            try {
                if (stopReceiver != null) unregisterReceiver(stopReceiver);
                startService(new Intent(this, FoboService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Mirrors the Disable receiver, except that SERVICE_DISABLE is not recorded when no
            // activity is open.
            instance = null;
            ChangeBikeWidgetActivity.onServiceStopped();
            BikeWidgetProvider.refreshWidget(true, null);
            BikeWidgetProvider.stopRefresh();
            BikeWidgetProvider.resetWidgetUi();
            try {
                if (stopReceiver != null) unregisterReceiver(stopReceiver);
                stopServiceClass(WearService.class);
                stopServiceClass(OverlayService.class);
                stopServiceClass(GroupRideService.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BluetoothHelper.stopScanService();

            if (FoboApplication.instance.getBooleanPreference("IS_USER_SIGN_IN", true)) {
                if (FoboApplication.instance.getCurrentActivity() != null) {
                    FoboApplication.instance.getCurrentActivity().finishAffinity();
                }
                ActivityManager am = (ActivityManager) FoboApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
                am.killBackgroundProcesses("my.com.valletra.fobobike2");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("onTask", "onTaskRemoved");

        // Only records that the task was removed. The service itself keeps running.
        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", true);
    }
    public void startForegroundNotification() {
        Log.e("Service", "StartForeground");
        // Pass the migration flag of the user to the main activity
        try {
            Bundle extras = new Bundle(1);
            extras.putInt("midget", FoboApplication.instance.getIntPreference(UserSession.getEmail()+"_IS_MIGRATED",0));
            mainActivityIntent.putExtras(extras);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Unlike the Disable intent, the content intent is created mutable on Android 12
                // and above.
                mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Android O and above
            Log.e("Service", "Android O and above");
            // Reuses the channel when it already exists. A new one gets low importance and no
            // sound.
            channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, "Main-Channel-Service", NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }

            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setChannelId(channelId);
            notificationBuilder.setOnlyAlertOnce(false);
            // The Disable button fires disablePendingIntent, which the stop receiver handles.
            notificationBuilder.addAction(R.drawable.ic_star, "Disable", disablePendingIntent);
            notificationBuilder.setContentIntent(mainPendingIntent);
            notificationBuilder.setContentText("Running...").setContentTitle("FOBO Bike 2 Service");
            notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_zap);

            // Notification id 508 identifies this ongoing notification while the service is in the
            // foreground.
            startForeground(508, notificationBuilder.build());
        } catch (Exception ex) {
            // Any failure while building the notification or going to the foreground is sent as a
            // crash report, and every report outcome is ignored.
            String logcat = ex.getMessage();
            if(FoboService.this.getApplicationContext() != null){
                CrashLogReporter.sendCrashReport(FoboService.this.getApplicationContext(), "FoboService", "startForeground", logcat, new CrashLogReporter.CrashReportListener() {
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
}
