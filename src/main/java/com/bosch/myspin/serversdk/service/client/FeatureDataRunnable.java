/*
 * Hands feature data received from the service to the audio router: run() casts the proxy's
 * display listener to ConnectionManager, takes the audio router from its component provider and
 * dispatches the bundle unchanged.
 */
package com.bosch.myspin.serversdk.service.client;

import android.os.Bundle;

import com.bosch.myspin.serversdk.ConnectionManager;
import com.bosch.myspin.serversdk.DisplayListener;

/**
 * Runnable that forwards feature data to the connection manager.
 */
public final class FeatureDataRunnable implements Runnable {
    public final ProxyHolder host;
    public final Bundle data;

    public FeatureDataRunnable(ProxyHolder host, Bundle featureData) {
        this.host = host;
        data = featureData;
    }

    @Override
    public final void run() {
        DisplayListener connectionManager = host.proxy.displayListener;
        ((ConnectionManager) connectionManager).componentProvider.getAudioRouter().dispatchFeatureData(data);
    }
}
