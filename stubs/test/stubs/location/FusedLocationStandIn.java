/*
 * Stand-in for Play services' fused location provider, which can't be had here (no Play services). The fused
 * client answers from the device's location manager: its last location is the freshest fix the GPS or network
 * provider holds, and its updates are that manager's fixes. Tests move the phone as Robolectric lets them,
 * shadowOf(locationManager).simulateLocation(location), which reaches the app's fused clients and its own GPS
 * listeners alike. Only what the app calls does work: getLastLocation, getCurrentLocation,
 * requestLocationUpdates with a LocationCallback and a Looper, removeLocationUpdates; the rest answer an empty
 * task.
 */
package stubs.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationStandIn {

    private FusedLocationStandIn() {
    }

    /** A fused client of this context's location manager. */
    public static FusedLocationProviderClient client(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationStandIn.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastLocation":
                        case "getCurrentLocation":
                            return Tasks.forResult(lastLocation(manager));
                        case "requestLocationUpdates":
                            if (args.length == 3 && args[1] instanceof LocationCallback && args[2] instanceof Looper) {
                                follow(manager, listeners, (LocationRequest) args[0], (LocationCallback) args[1],
                                        (Looper) args[2]);
                            }
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            LocationListener listener = args[0] == null ? null : listeners.remove(args[0]);
                            if (listener != null) {
                                manager.removeUpdates(listener);
                            }
                            return Tasks.forResult(null);
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "FusedLocationStandIn";
                        default:
                            return Tasks.forResult(null);
                    }
                });
    }

    /** The newest fix either provider holds, or null when there is none. */
    private static Location lastLocation(LocationManager manager) {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // Without location permission the fused provider has no fix either.
            }
        }
        return best;
    }

    /**
     * Forwards the GPS provider's fixes to the callback on the looper, as the fused provider would; a request for a
     * set number of updates ends after that many, and the same callback registered again replaces its request.
     */
    private static void follow(LocationManager manager, Map<LocationCallback, LocationListener> listeners,
            LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener old = listeners.remove(callback);
        if (old != null) {
            manager.removeUpdates(old);
        }
        final int[] left = {request.getMaxUpdates()};
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                if (--left[0] <= 0) {
                    manager.removeUpdates(this);
                    listeners.remove(callback);
                }
            }
        };
        listeners.put(callback, listener);
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper);
        } catch (SecurityException e) {
            listeners.remove(callback);
        }
    }
}
