/*
 * Wraps Google Play fused location for three uses. Constructing an instance starts periodic
 * updates whose altitude is written into GaugePressureHelper.altitude. getLastLocation gives a
 * one-shot location to a callback, falling back to a single fresh fix when no last location is
 * stored. isLocationAvailable and isLocationReady decide whether location providers are on. The
 * client, request and periodic callback are static, so every instance shares them, and
 * stopLocationUpdates removes that one shared callback.
 */
package app.document;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;

public class LocationHelper {

    /**
     * Shared by all instances; created by the first constructor call and never reset.
     */
    private static LocationRequest locationRequest;
    private static FusedLocationProviderClient locationClient;
    private static com.google.android.gms.location.LocationCallback locationCallback;

    public LocationHelper(Activity activity){
        // Only the first construction builds the client and callback; later ones reuse them, but
        // each construction still requests updates again.
        if(locationClient == null && locationCallback == null){
            locationClient = LocationServices.getFusedLocationProviderClient(activity);
            locationRequest = new LocationRequest();
            locationCallback = new com.google.android.gms.location.LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if(locationResult != null){
                        // Altitude is rounded up to whole metres: 12.1 becomes 13 and -3.7 becomes
                        // -3.
                        GaugePressureHelper.altitude = (int) Math.ceil(locationResult.getLastLocation().getAltitude());
                        Log.e("Coordinates", "Location Helper: "+String.valueOf(locationResult.getLastLocation().getAltitude()));
                    }
                }
            };
        }

        startLocationUpdates(activity, locationCallback);
    }

    /**
     * Passes the shared request and callback, delivered on the activity's main looper.
     */
    private void startLocationUpdates(Activity activity, com.google.android.gms.location.LocationCallback callback) {
        locationRequest.setInterval(100L);
        locationRequest.setFastestInterval(5 * 60 * 1000); // Fastest update interval in milliseconds (5 minutes)
        locationRequest.setInterval(10 * 60 * 1000); // Regular update interval in milliseconds (10 minutes)

        // Only request location updates if user allowed access to location
        // Either of the two permissions is sufficient
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either permission, nothing is requested and no error is raised.
            return;
        }
        locationClient.requestLocationUpdates(locationRequest, callback, activity.getMainLooper());
    }

    /**
     * Removes the shared callback but keeps the fields, so a later constructor reuses the same
     * client and callback.
     */
    public static void stopLocationUpdates(){
        if(locationClient != null && locationCallback != null){
            Log.e("Coordinates", "Location Helper: STOP");
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    public interface LocationCallback {
        void onLocation(Location location, double latitude, double longitude, double accuracy);
    }

    /**
     * The callback is called only when connectivity reports connected and the task completes successfully.
     * Otherwise it is never called. The result always arrives asynchronously.
     */
    public static void getLastLocation(final LocationCallback callback) {
        if(FoboApplication.instance.getApplicationContext() != null) {
            final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(FoboApplication.instance.getApplicationContext());

            // When offline, no task is started and the callback never fires.
            if(ConnectivityHelper.isConnected(FoboApplication.instance.getApplicationContext())) {
                final Task<Location> locationTask = client.getLastLocation();

                locationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        Location location = task.getResult();
                        // A successful task can still yield null when the device holds no last
                        // location, hence the fallback to one fresh fix.
                        if (location == null) {
                            // No last known location, so request the current location
                            requestSingleLocation(client, callback);

                        } else {
                            // Pass the location to the callback
                            callback.onLocation(location, location.getLatitude(), location.getLongitude(), location.getAccuracy());
                        }
                    }
                });
            }
        }
    }
    /**
     * On versions where isUpToAndroid11 is true, returns whether the GPS or network provider is
     * enabled. Otherwise it returns true unless the device is connected and the GAUGE_PRESSURE or
     * GROUP_RIDE preference is on; only then are the providers checked. For example, an offline
     * device on a newer Android version gets true.
     */
    public static boolean isLocationAvailable(Context context){
        if(FoboBaseActivity.isUpToAndroid11()){
            LocationManager lm = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}
            boolean isLocationEnable = false;

            // Either provider is enough; a provider whose check throws counts as disabled.
            if(gps_enabled || network_enabled) {
                isLocationEnable = true;
            }else {
                isLocationEnable =  false;
            }

            return isLocationEnable;
        }else {
            // Offline on newer versions, location is reported available without checking
            // providers.
            if (ConnectivityHelper.isConnected(context)) {
                if (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false) || FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false)) {
                    LocationManager lm = (LocationManager)
                            context.getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    try {
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }

                    try {
                        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }
                    boolean isLocationEnable = false;

                    if (gps_enabled || network_enabled) {
                        isLocationEnable = true;
                    } else {
                        isLocationEnable = false;
                    }

                    return isLocationEnable;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }
    /**
     * Makes the same decision as isLocationAvailable: the provider check up to Android 11, and
     * after that the same connectivity and preference gates.
     */
    public static boolean isLocationReady(Context context){
        if(FoboBaseActivity.isUpToAndroid11()){
            LocationManager lm = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}
            boolean isLocationEnable = false;

            if(gps_enabled || network_enabled) {
                isLocationEnable = true;
            }else {
                isLocationEnable =  false;
            }

            return isLocationEnable;
        }else {
            // True without a provider check when offline or when neither feature preference is on.
            if (ConnectivityHelper.isConnected(context)) {
                if (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false) || FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false)) {
                    LocationManager lm = (LocationManager)
                            context.getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    try {
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }

                    try {
                        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }
                    boolean isLocationEnable = false;

                    if (gps_enabled || network_enabled) {
                        isLocationEnable = true;
                    } else {
                        isLocationEnable = false;
                    }

                    return isLocationEnable;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Request the current location, instead of the last known location.
     */
    private static void requestSingleLocation(final FusedLocationProviderClient client,
                                              final LocationCallback callback) {

        // High accuracy with setNumUpdates(1), so updates stop after the first fix and the
        // callback fires at most once.
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(5);
        request.setFastestInterval(0);
        request.setNumUpdates(1);

        // Results arrive on the looper of the thread that called this method.
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(FoboApplication.instance.getApplicationContext());
        fusedLocationClient.requestLocationUpdates(
                request,
                new com.google.android.gms.location.LocationCallback() {
                    @Override
                    public void onLocationResult(final LocationResult locationResult) {
                        super.onLocationResult(locationResult);

                        // Uses the latest location in the result for all four callback arguments.
                        final Location location = locationResult.getLastLocation();
                        callback.onLocation(
                                location,
                                location.getLatitude(),
                                location.getLongitude(),
                                location.getAccuracy());
                    }
                },
                Looper.myLooper()
        );
    }

}
