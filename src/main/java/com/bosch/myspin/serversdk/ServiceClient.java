package com.bosch.myspin.serversdk;

import android.os.Bundle;

/**
 * The SDK's channel to the mySPIN launcher's service while bound: the SDK calls the launcher's
 * methods by number with a {@link Bundle} of arguments. ProxyServiceCaller forwards these calls
 * to the bound service.
 */
public interface ServiceClient {

    /**
     * Tells the launcher which activity of the app is shown.
     */
    void activitySelected(int hashCode, String className, Bundle configuration);

    /**
     * Calls a launcher method that returns nothing.
     */
    void callMethod(int methodId, Bundle data);

    /**
     * Calls a launcher method and returns its answer, or null when it could not be called.
     */
    Bundle callMethodForResult(int methodId, Bundle data);

    /**
     * Returns the memory the captured frames are written to, or null when not bound.
     */
    MemoryBuffer getSharedMemoryWriter();
}
