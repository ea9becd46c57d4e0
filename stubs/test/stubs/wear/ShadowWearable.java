/*
 * Robolectric shadow of Play services' Wearable entry point: hands the app the data layer stand-in instead of a
 * client of Play services, which can't be had here. Named in robolectric.properties.
 */
package stubs.wear;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Wearable.class, isInAndroidSdk = false)
public class ShadowWearable {

    @Implementation
    public static DataClient getDataClient(Context context) {
        return DataLayerStandIn.get(context);
    }

    @Implementation
    public static DataClient getDataClient(Activity activity) {
        return DataLayerStandIn.get(activity);
    }
}
