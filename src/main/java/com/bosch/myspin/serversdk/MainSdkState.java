package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Holds mutable SDK-wide state; its public fields carry no synchronization.
 */
public final class MainSdkState {
    /**
     * Log component of SdkState messages.
     */
    public static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;
    public boolean active;
    /**
     * Task manager used to launch activities and manage tasks
     */
    public TaskManager taskManager;
}
