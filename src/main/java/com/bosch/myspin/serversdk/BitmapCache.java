package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.bosch.myspin.serversdk.resource.ResourceLoader;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.HashMap;

/**
 * Class which provides Bitmap objects for given resource identifier.
 */
public abstract class BitmapCache extends ResourceLoader {
    /**
     * Collection of cached Bitmaps.
     */
    public static final HashMap bitmaps = new HashMap();

    /**
     * Returns a Bitmap for the given resource identifier and current {@link DisplayMetrics#densityDpi}.
     *
     * @param bitmapId identifier of Bitmap on application resources
     * @param metrics  DisplayMetrics from current Activity
     *
     * @return the Bitmap or null if something goes wong
     */
    public static Bitmap loadBitmap(int bitmapId, DisplayMetrics metrics) {
        try {
            // Unlocked static map, so callers must stay on one thread. A null load result is
            // cached too, so that id is never loaded again.
            if (!bitmaps.containsKey(bitmapId)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Disables density scaling; the target density is taken from the caller's metrics.
                options.inScaled = false;
                options.inTargetDensity = metrics.densityDpi;
                bitmaps.put(bitmapId, loadBitmapJNI(bitmapId, options));
            }
            return (Bitmap) bitmaps.get(bitmapId);
        } catch (UnsatisfiedLinkError e) {
            // The native resource loader may be missing; only report it on a Dalvik VM.
            if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
                Logger.logError(Logger.LogComponent.UI, "BitmapId/loadBitmap cannot load bitmap: " + bitmapId, e);
            }
            // Null here, and also for an id whose cached load returned null.
            return null;
        }
    }
}
