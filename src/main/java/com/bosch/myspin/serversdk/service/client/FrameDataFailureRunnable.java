/*
 * Reacts to a failed frame delivery to the service: run() logs the stored RemoteException as an
 * error and then disconnects the proxy that the ProxyServiceCaller points to.
 */
package com.bosch.myspin.serversdk.service.client;

import android.os.RemoteException;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Runnable that logs a failed frame data delivery and disconnects the proxy.
 */
public final class FrameDataFailureRunnable implements Runnable {

    public final ProxyServiceCaller serviceCallback;
    public final RemoteException remoteException;

    public FrameDataFailureRunnable(ProxyServiceCaller serviceCallback, RemoteException e) {
        this.serviceCallback = serviceCallback;
        // Kept only so that run() can log it.
        remoteException = e;
    }

    @Override
    public final void run() {
        Logger.logError(MySpinProxy.logComponent, "MySpinProxy/onFrameDataReady failed ", remoteException);
        serviceCallback.proxy.disconnect();
    }
}
