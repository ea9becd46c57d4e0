/*
 * Holds the launcher log component, a per-instance feature client and a static state shared by all
 * instances, starting as UNKNOWN.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

public final class LauncherAppState {

    public static final Logger.LogComponent logComponent = Logger.LogComponent.LauncherSDK;
    public LauncherAppStateFeature$ServiceClient feature;
    public static LauncherAppStateFeature$State state = LauncherAppStateFeature$State.UNKNOWN;
}
