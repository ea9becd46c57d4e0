/*
 * Robolectric shadow of Play services' LocationServices entry point: hands the app the fused-location stand-in
 * instead of a client of Play services, which can't be had here. Named in robolectric.properties (or a test's
 * @Config(shadows=...)).
 */
package stubs.location;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return FusedLocationStandIn.client(context);
    }

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return FusedLocationStandIn.client(activity);
    }
}
