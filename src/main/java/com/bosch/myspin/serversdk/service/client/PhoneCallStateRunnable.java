/*
 * Forwards a phone call state change from the service: run() logs the integer state, casts the
 * proxy's display listener to ConnectionManager and passes the state to the configuration store
 * from its component provider.
 */
package com.bosch.myspin.serversdk.service.client;

import com.bosch.myspin.serversdk.ConnectionManager;
import com.bosch.myspin.serversdk.DisplayListener;
import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Runnable that forwards a phone call state change to the connection manager.
 */
public final class PhoneCallStateRunnable implements Runnable {
    public final ProxyHolder host;
    /**
     * Passed on as received; this class does not check its range.
     */
    public final int phoneCallState;

    public PhoneCallStateRunnable(ProxyHolder host, int state) {
        this.host = host;
        phoneCallState = state;
    }

    @Override
    public final void run() {
        Logger.logDebug(MySpinProxy.logComponent,
                "MySpinProxy/dispatchOnPhoneCallStateChanged phoneCallState=" + phoneCallState );
        DisplayListener connectionManager = host.proxy.displayListener;
        ((ConnectionManager) connectionManager).componentProvider.getConfigurationStore()
                .onPhoneCallStateChanged(phoneCallState);
    }
}
