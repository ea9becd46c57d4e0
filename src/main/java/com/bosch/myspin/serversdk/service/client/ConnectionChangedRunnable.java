package com.bosch.myspin.serversdk.service.client;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Runnable that handles a connection state change of the proxy and disconnects it when the connection is lost.
 */
public final class ConnectionChangedRunnable implements Runnable {
    public final ProxyHolder host;
    public final boolean isConnected;

    public ConnectionChangedRunnable(ProxyHolder host, final boolean isConnected) {
        this.host = host;
        this.isConnected = isConnected;
    }

    @Override
    public final void run() {
        Logger.logDebug(MySpinProxy.logComponent,
                "MySpinProxy/onConnectionStateChanged isConnected = " + isConnected );
        // A connected report only logs; only loss of connection acts, by disconnecting the proxy
        // held by host.
        if (isConnected) {
            Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/onConnectionStateChanged true");
        } else {
            host.proxy.disconnect();
        }
    }
}
