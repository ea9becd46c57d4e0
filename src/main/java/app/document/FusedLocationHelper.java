package app.document;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Streams fused-provider fixes to one listener until stopListening. A new construction replaces
 * the stream of the previous one, so at most one is running.
 */
public class FusedLocationHelper {

    private static final String TAG = "FusedLocationHelper";

    private static FusedLocationProviderClient locationClient;
    private static com.google.android.gms.location.LocationCallback locationCallback;

    /**
     * Receives the latitude and longitude of each fix.
     */
    public interface LocationCallback {
        void onLocation(double latitude, double longitude);
    }

    /**
     * Starts high-accuracy updates about every 2 s, delivered on the activity's main looper. Without
     * a location permission nothing is requested and the listener is never called.
     */
    public FusedLocationHelper(Activity activity, final LocationCallback listener) {
        stopListening();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "no location permission");
            return;
        }

        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(2000);
        request.setFastestInterval(1000);

        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    listener.onLocation(location.getLatitude(), location.getLongitude());
                }
            }
        };
        locationClient.requestLocationUpdates(request, locationCallback, activity.getMainLooper());
    }

    /**
     * Ends the running stream; does nothing when none runs.
     */
    public static void stopListening() {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        locationClient = null;
        locationCallback = null;
    }
}
