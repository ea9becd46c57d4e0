/*
 * Holds the ScreenCapturing log component used by the shared memory classes.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

public abstract class ScreenCapturingLog {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;
}
