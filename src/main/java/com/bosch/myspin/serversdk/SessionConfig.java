/*
 * Mutable per-session record: it keeps the view callback given at construction and a map of
 * pending requests, while session id, application name, connection flag, screen configuration and
 * app-over-lock state are set later by callers.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.appoverlock.AppOverLockState;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.HashMap;

public final class SessionConfig {
    public final ViewCallback configuration;
    public final HashMap pendingRequests = new HashMap();
    public static final Logger.LogComponent logComponent = Logger.LogComponent.UI;
    public String sessionId;
    public String applicationName;
    public boolean connected;
    public ConnectedScreenConfiguration screenConfiguration;
    public AppOverLockState appOverlockController;

    public SessionConfig(ViewCallback configuration) {
        this.configuration = configuration;
    }
}
