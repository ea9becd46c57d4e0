/*
 * Tracks the signed-in rider's position during an active group ride and, once a minute, saves it
 * with the bike's tyre sensor readings through DocumentHelper. startTracking first clears any
 * earlier run. It then posts a heartbeat runnable that re-arms every 60 s and a poll runnable that
 * re-arms every 2 s, sets a repeating broadcast alarm of about 10 s, and requests GPS updates.
 * Each poll reads the last known GPS fix and, if isBetterLocation accepts it, copies it into the
 * static latitude and longitude; until a usable fix exists, a fused-location request fills them
 * instead. Each heartbeat checks the cached membership and ride, then either uploads those
 * coordinates through uploadPosition or calls stopTracking, which undoes every step and re-arms
 * the first-fix fallback.
 */
package my.com.valletra.fobobike2.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.broadcast.AlarmTriggerBroadcastReceiver;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.CrashLogReporter;
import app.document.DocumentHelper;
import app.document.FusedLocationHelper;
import app.document.CsvLogger;
import app.document.ToastHelper;
import app.document.UserSession;

/**
 * The Android lifecycle callbacks do little: onCreate only allocates rideList. Tracking is driven
 * by the static startTracking and stopTracking, and all state lives in static fields shared by
 * every caller.
 */
public class GroupRideService extends Service {
    /**
     * Both handlers are built with the no-argument constructor when the class loads, so they bind
     * to that thread's looper. Heartbeat and poll therefore run one after another on the same
     * thread.
     */
    private static Handler heartbeatHandler = new Handler();
    private static Handler pollHandler = new Handler();
    private static HeartbeatRunnable heartbeatTask;
    private static LocationPollRunnable pollTask;
    private static String statusText = "";

    /**
     * Overwritten on every poll with the last known GPS fix, which may be null, whether or not
     * that fix is accepted.
     */
    public static Location currentLocation;

    /**
     * These are the coordinates each heartbeat uploads. An accepted GPS poll or the first non-zero
     * fused fix writes them; until either happens they read as 0.0.
     */
    public static double latitude ;
    public static double longitude ;

    /**
     * Kept so that a later startTracking or stopTracking can cancel the repeating alarm set here.
     */
    public static AlarmManager alarmManager = null;
    public static PendingIntent alarmIntent = null;
    private static LocationManager locationManager;
    private static LocationListener locationListener;
    /**
     * Refreshed on every poll that gets past the manager and listener null checks.
     */
    static boolean gpsEnabled = false;

    private static List rideList;

    /**
     * True until a non-zero location is obtained. While it is true, each poll without a usable GPS
     * fix calls requestFusedLocation again. stopTracking sets it back to true.
     */
    private static boolean awaitingFirstFix = true;
    /**
     * Anchor for isBetterLocation; while it is null, the next non-zero GPS fix is accepted.
     * stopTracking does not clear it, so it carries into the next tracking run.
     */
    public static Location lastAcceptedLocation;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use the static methods instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rideList = new ArrayList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it, so tracking then needs
        // another startTracking call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops tracking here so the handlers, alarm and location updates do not keep running
        // after the service is destroyed.
        stopTracking();
        stopSelf();
        super.onDestroy();
    }

    static void heartbeat() {
        updateRideState();
    }

    /**
     * Called every 2 s by the poll runnable and once by startTracking. It returns early, leaving
     * the coordinates untouched, when the manager or listener is null, GPS is off, or neither
     * location permission is granted.
     */
    private static void requestGpsLocation(final Context context, LocationManager lm, final LocationListener ll) {

        Log.e("Coordinates", "Start Location CallBack");

        if (lm == null)
            return;

        if (ll == null)
            return;

        Log.e("Coordinates", "locationManager not null");
        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsEnabled) {
            // Because polling repeats every 2 s, this toast reappears on each poll while GPS stays
            // off.
            String message = FoboApplication.instance.getString(R.string.cannotFindCurrentLocation);
            ToastHelper.showToast(context, message, false);
            return;
        }

        Log.e("Coordinates", "coordinatesCallBack");

        // Either fine or coarse permission lets the request through. The check has to come before
        // the provider calls, which throw SecurityException without permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        /* 2sec */
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1, ll);

        Log.e("Coordinates", "locationManager not null");

        // The registered listener ignores its callbacks, so the fix actually used is this cached
        // value, read again on every poll.
        currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if(currentLocation != null) {

            Log.e("Coordinates", "retreatLocation not null");

            // A value of exactly 0.0 on either axis is treated as no fix.
            if (currentLocation.getLongitude() == 0.0 || currentLocation.getLatitude() == 0.0) {
                Log.e("Coordinates", "Just started value 0");

                if (awaitingFirstFix == true) {
                    // nothing found, start fused location updates
                    Log.e("Coordinates", "Just started GPS for getting the first value since unable to retreat coordinates");
                    // Nothing usable yet, so the fused request is tried again; this repeats on
                    // each poll until some non-zero location clears awaitingFirstFix.
                    requestFusedLocation();
                }
            }
            else {
                // Only fixes that pass isBetterLocation replace the coordinates. A rejected
                // non-zero fix still ends the first-fix wait below.
                if (isBetterLocation(currentLocation, lastAcceptedLocation)) {
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                    Log.e("Coordinates", "Group Ride Service Lat: " + String.valueOf(latitude));
                    Log.e("Coordinates", "Group Ride Service Long: " + String.valueOf(longitude));
                    Log.e("Coordinates", "Group Ride Service Accurate: " + String.valueOf(currentLocation.getAccuracy()));

                    // Update the anchor for next time
                    lastAcceptedLocation = currentLocation;
                }
                // We have some location
                awaitingFirstFix = false;
            }

        }
        else {

            Log.e("Coordinates", "retreatLocation is null");

            if (awaitingFirstFix == true) {
                // nothing found, start fused location updates
                Log.e("Coordinates", "Just started GPS for getting the first value since unable to retreat coordinates");
                // Same fallback as the zero-coordinate case: it repeats each poll while no first
                // fix has arrived.
                requestFusedLocation();
            }
        }

    }

    /**
     * Requests fused location updates and stores the first non-zero coordinates
     * received.
     */
    public static void requestFusedLocation() {
        // A current activity is required. Without one nothing is requested and awaitingFirstFix
        // stays true, so the next poll tries again.
        if (FoboApplication.instance != null) {

            try {
                if (FoboApplication.instance.getApplicationContext() != null
                        && FoboApplication.instance.getCurrentActivity() != null) {

                    new FusedLocationHelper(FoboApplication.instance.getCurrentActivity(), new FusedLocationHelper.LocationCallback() {
                        @Override
                        public void onLocation(double lat, double lon) {
                            // Zero values are skipped so the callback keeps waiting. The first
                            // non-zero pair is stored, listening stops, and GPS polling stops
                            // calling this method.
                            if (lat != 0.0 && lon != 0.0) {
                                latitude = lat;
                                longitude = lon;
                                FusedLocationHelper.stopListening();

                                awaitingFirstFix = false;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Only the exception message is sent, and the report listener's callbacks are
                // empty, so the outcome of the report is ignored.
                String stacktrace = e.getMessage();
                if (FoboApplication.instance.getApplicationContext() != null) {
                    CrashLogReporter.sendCrashReport(FoboApplication.instance.getApplicationContext(),
                            "GroupRideService",
                            "getFusedLocationListener",
                            stacktrace,
                            new CrashLogReporter.CrashReportListener() {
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

    /**
     * Acceptance order: no anchor accepts, an older timestamp rejects, a big jump accepts, and
     * otherwise only an accurate moving fix is accepted. Example: accuracies 10 m and 20 m give a
     * threshold of 530 m. A fix 600 m away is accepted. A fix 100 m away is rejected at 2 m/s, but
     * accepted at 25 m accuracy and 4 m/s.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Reject a fix that is older than the current best one
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // A fix with the same timestamp as the anchor (delta 0) is not older and moves on to the
        // distance test.
        boolean isOlder = timeDelta < 0;
        if (isOlder) {
            return false;
        }

        // Distance between the two fixes and their combined accuracy
        float accuracyDelta = location.distanceTo(currentBestLocation);
        float thresholdDist = location.getAccuracy() + currentBestLocation.getAccuracy();

        // Extra margin in metres on top of the combined accuracy
        float plausibleMovementDistance = 500.0f;

        if (accuracyDelta > thresholdDist + plausibleMovementDistance) {
            // Jump larger than the combined accuracy plus the margin: accept
            return true;
        }

        // Otherwise accept only an accurate fix (30 m or better) while moving at 3 m/s or more
        return (location.getAccuracy() <= 30) && (location.getSpeed() >= 3);
    }

    /**
     * Runs once per heartbeat. Only the user's own first member entry flagged as involved is used
     * (the cache also holds the other riders). Tracking stops when the user is involved nowhere,
     * or when the ride is missing or its event is inactive.
     */
    private static void updateRideState() {
        // Scanning is restarted on every heartbeat before the membership check, so it also runs on
        // the heartbeat that ends up stopping tracking.
        BluetoothHelper.startScanContinuous();

        String groupMemberId = "";
        boolean isInvolve = false;

        // The cache holds every rider. A member counts only when it is flagged involved and its
        // email equals the session email, and the first such entry is used.
        if (!GroupMember.listBy().isEmpty()) {
            for (GroupMember groupMember : GroupMember.listBy()) {

                if (groupMember.isInvolve() && UserSession.getEmail().equals(groupMember.getEmail())) {
                    isInvolve = true;
                    groupMemberId = groupMember.getGroupMemberId();
                    break;
                }
            }
        }

        if (!isInvolve) {
            stopTracking();
        }
        else {
            // The ride is found through the member's group id; a missing ride and an inactive
            // event both end tracking.
            GroupMember groupRiderInvolved = GroupMember.getInstance(groupMemberId);
            GroupRide groupRide = GroupRide.getInstance(groupRiderInvolved.getGroupId());
            if (groupRide != null) {
                if (groupRide.isEventActive()) {
                    uploadPosition(groupMemberId);
                } else {
                    stopTracking();
                }
            }
            else{
                stopTracking();
            }
        }
    }

    /**
     * Everything a previous call set up is cancelled first, so calling this again restarts the
     * runnables and alarm rather than doubling them. It needs FoboApplication.instance to have a
     * current activity, whose services and context are used below.
     */
    public static void startTracking() {

        if (heartbeatTask != null)
            heartbeatHandler.removeCallbacks(heartbeatTask);

        if (pollTask != null)
            pollHandler.removeCallbacks(pollTask);

        if (locationManager != null){
            if (locationListener != null){
                locationManager.removeUpdates(locationListener);
            }
        }

        if (alarmManager != null) {
            Log.e("ALARM_TRIGGER_BROADCAST", "AlarmManager stop at startUpdate");
            alarmManager.cancel(alarmIntent);
        }

        if (alarmIntent != null) {
            Log.e("ALARM_TRIGGER_BROADCAST", "PendingIntent stop at startUpdate");
            alarmIntent.cancel();
        }

        Log.e("groupRideService", "Group Ride startUpdate");

        // Runnable instances are reused across restarts. These posts run the first heartbeat and
        // the first poll as soon as the looper reaches them.
        if (heartbeatTask == null)
            heartbeatTask = new HeartbeatRunnable();
        heartbeatHandler.post(heartbeatTask);

        if (pollTask == null)
            pollTask = new LocationPollRunnable();
        pollHandler.post(pollTask);

        if (locationManager == null){
            // Created once and then reused on later starts.
            locationManager = (LocationManager)FoboApplication.instance.getCurrentActivity().getSystemService(LOCATION_SERVICE);
        }

        // A new listener is made on each start. Its callbacks are empty; it is registered with
        // requestLocationUpdates and later removed with removeUpdates.
        locationListener = new LocationListener(){

            @Override
            public void onLocationChanged(@NonNull Location location) {

            }

            @Override
            public void onProviderEnabled(@NonNull String s) {

            }

            @Override
            public void onProviderDisabled(@NonNull String s) {

            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }
        };

        if (alarmManager == null){
            alarmManager = (AlarmManager) FoboApplication.instance.getCurrentActivity().getSystemService(ALARM_SERVICE);
        }

        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity().getApplicationContext(), AlarmTriggerBroadcastReceiver.class);

        // Request code 0 with this receiver intent names the PendingIntent that the cancel calls
        // here and in stopTracking target. Android 12 and later get a different flags value.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            alarmIntent = PendingIntent.getBroadcast(FoboApplication.instance.getCurrentActivity().getApplicationContext(), 0, intent, 67108864);
        }else{
            alarmIntent = PendingIntent.getBroadcast(FoboApplication.instance.getCurrentActivity().getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        long currentTime = System.currentTimeMillis();
        // First alarm is due now, then about every 10 000 ms. Being inexact, it may be deferred or
        // batched, and RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, currentTime, 10000, alarmIntent);

        // One immediate poll; from here on, polls come from LocationPollRunnable.
        requestGpsLocation(FoboApplication.instance.getCurrentActivity(), locationManager, locationListener);
    }

    /**
     * Reverses startTracking in the same order, also deletes the MapActivityLog CSV and stops
     * fused listening. It is called from onDestroy and from updateRideState inside a heartbeat.
     * latitude, longitude and lastAcceptedLocation keep their values.
     */
    public static void stopTracking() {
        Log.e("groupRideService", "Group Ride stop Update");
        CsvLogger.deleteLog("MapActivityLog");

        if (heartbeatTask != null)
            heartbeatHandler.removeCallbacks(heartbeatTask);

        if (pollTask != null)
            pollHandler.removeCallbacks(pollTask);

        if (locationManager != null){
            if (locationListener != null){
                locationManager.removeUpdates(locationListener);
            }
        }

        if (alarmManager != null) {
            Log.e("ALARM_TRIGGER_BROADCAST", "AlarmManager stop at stopUpdate");
            alarmManager.cancel(alarmIntent);
        }

        if (alarmIntent != null) {
            Log.e("ALARM_TRIGGER_BROADCAST", "PendingIntent stop at stopUpdate");
            alarmIntent.cancel();
        }

        // Ends any fused request still waiting, because awaitingFirstFix is reset below and the
        // next start may issue a new one.
        FusedLocationHelper.stopListening();

        awaitingFirstFix = true;
    }

    /**
     * Rebuilds the member's position, bike fields and sensor map from the cache, stores the member
     * locally, then saves remotely. The coordinates are whatever the last poll or fused fix left,
     * or 0.0 and 0.0 if neither has arrived.
     */
    private static void uploadPosition(String groupMemberId) {
        GroupMember member = GroupMember.getInstance(groupMemberId);

        if (member != null) {
            if (member.isInvolve()) {
                Map<String, String> mapPosition = new HashMap<>();
                mapPosition.put("lat", String.valueOf(latitude));
                mapPosition.put("long", String.valueOf(longitude));
                member.setPosition(mapPosition);

                // Keyed by tire position, so two sensors that share a position leave only the
                // later one in the map.
                Map<Integer, Map<String, String>> mapSensors = new HashMap<>();
                if (member.getBikeId() != null && !member.getBikeId().equals("")) {
                    Bike bike = Bike.getInstance(member.getBikeId());

                    // The cached bike's values overwrite the member's bike fields. A member whose
                    // bike has sensors keeps FoboUser true; one whose bike has none has it set to
                    // false.
                    if (bike != null) {
                        member.setBikeId(bike.getBikeId());
                        member.setFoboUser(true);
                        member.setBikeType(bike.getBikeType());
                        member.setGetZeroAlert(bike.isGetZeroAlert());

                        if (!bike.getSensors().isEmpty()) {
                            member.setFoboUser(true);

                            for (String id :
                                    bike.getSensors().values()) {
                                Sensor sensor = Sensor.getInstance(id);

                                if (sensor != null) {
                                    Map<String, String> sensorDetails = new HashMap<>();

                                    sensorDetails.put("tirePosition", String.valueOf(sensor.getTirePosition()));
                                    sensorDetails.put("tireId", String.valueOf(sensor.getTireId()));
                                    sensorDetails.put("alertType", String.valueOf(sensor.getAlertType()));
                                    sensorDetails.put("temperature", String.valueOf(sensor.getTemperature()));
                                    sensorDetails.put("pressure", String.valueOf(sensor.getPressure()));
                                    sensorDetails.put("status", String.valueOf(sensor.getStatus()));
                                    sensorDetails.put("battery", String.valueOf(sensor.getBattery()));
                                    // lastSeen is the upload time, not a sensor reading, while
                                    // lastSync comes from the sensor itself.
                                    sensorDetails.put("lastSeen", UserSession.getCurrentDateTime());
                                    sensorDetails.put("lastSync", String.valueOf(sensor.getLastSync()));
                                    sensorDetails.put("sensorType", sensor.getType());

                                    mapSensors.put(sensor.getTirePosition(), sensorDetails);
                                }
                            }
                        } else {
                            member.setFoboUser(false);
                        }
                    } else {
                        // The bike id does not resolve in the cache, so the fields are cleared
                        // exactly as in the no-bike-id branch below.
                        member.setBikeId("");
                        member.setFoboUser(false);
                        member.setBikeType(0);
                        member.setGetZeroAlert(false);
                    }

                } else {
                    member.setBikeId("");
                    member.setFoboUser(false);
                    member.setBikeType(0);
                    member.setGetZeroAlert(false);
                }
                // Always set, so a member with no usable bike uploads an empty sensor map rather
                // than stale entries.
                member.setSensors(mapSensors);

                // Milliseconds are integer-divided by 1000, so the timestamp is in whole seconds.
                member.setLastSeenTimestamp(new Date().getTime() / 1000);

                // The cache is updated before the network call, so the local copy holds this
                // position even if the save fails.
                CacheMemoryHelper.storeGroupMember(member);

                DocumentHelper.saveGroupMemberLocation(member.getGroupId()
                        , String.valueOf(latitude)
                        , String.valueOf(longitude)
                        , mapSensors
                        , member.getLastSeenTimestamp()
                        , new DocumentHelper.GroupMemberLocationListener() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onAuthFailure() {

                            }

                            @Override
                            public void onError(String errorMessage) {
                                // Errors and lost connectivity queue the member for reposting;
                                // auth failure and a missing ride are ignored.
                                CacheMemoryHelper.storeGroupMemberRepost(member);
                            }

                            @Override
                            public void onNoInternetConnection() {
                                CacheMemoryHelper.storeGroupMemberRepost(member);
                            }

                            @Override
                            public void onGroupRideNotFound() {

                            }
                        });
            }
        }
    }

    /**
     * The first run comes from the post in startTracking. Each run posts the next one 60 s later
     * before its work, so a stopTracking from within the heartbeat removes it.
     */
    private static class HeartbeatRunnable implements Runnable {
        @Override
        public void run() {
            Log.e("groupRideService", "Group Ride heartbeat");
            heartbeatHandler.postDelayed(this, 60000);
            heartbeat();
        }
    }

    /**
     * Unlike the heartbeat, this re-posts itself after its work, every 2 s. It passes the
     * application rather than the activity as the context, and that context is also used for the
     * GPS-off toast.
     */
    private static class LocationPollRunnable implements Runnable {
        @Override
        public void run() {
            requestGpsLocation(FoboApplication.instance, locationManager, locationListener);
            pollHandler.postDelayed(this, 2000);
        }
    }
}
