/*
 * Handles a back-button press from the service: run() logs it, takes the display listener of the
 * proxy held by the ProxyHolder, casts it to ConnectionManager and lets that manager handle the
 * back button.
 */
package com.bosch.myspin.serversdk.service.client;

import com.bosch.myspin.serversdk.ConnectionManager;
import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Runnable that forwards a back button event to the connection manager.
 */
public final class BackButtonRunnable implements Runnable {
    public final ProxyHolder host;

    public BackButtonRunnable(ProxyHolder host) {
        this.host = host;
    }

    @Override
    public final void run() {
        Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/onBackButtonPressed");
        ConnectionManager connectionManager = (ConnectionManager) host.proxy.displayListener;
        connectionManager.handleBackButton();
    }
}
