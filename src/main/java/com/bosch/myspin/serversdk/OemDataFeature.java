/*
 * Holds the per-connection state for OEM data exchange in atomic fields plus a main-looper
 * Handler, shared with OemDataSenderImpl. transmitStartStopOemData sends a start or stop flag
 * through service method 24, but only when a service client is set and the connection state is
 * OEM_CAPABLE_IVI. In any other case the call is logged and dropped without error or queuing.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bosch.myspin.serversdk.service.client.ServiceClientImpl;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class OemDataFeature {

    public final AtomicBoolean oemDataEnabled = new AtomicBoolean();
    /**
     * One bundle reused by OemDataSenderImpl.write, which locks on it and clears it before each
     * write.
     */
    public final Bundle oemDataBundle = new Bundle();
    public final AtomicReference<ConnectionState> connectionState =
            new AtomicReference<>(ConnectionState.DISCONNECTED);
    public final AtomicReference<ServiceClient> serviceClientRef = new AtomicReference<>();
    public final AtomicReference<OemDataSenderListener> dataSenderRef = new AtomicReference<>();
    public final AtomicReference<OemDataListener> dataListenerRef = new AtomicReference<>();
    public final AtomicReference<OemDataSenderListener.OemDataSenderSession> sessionRef =
            new AtomicReference<>();
    /**
     * The sender valid for the current connection; OemDataSenderImpl.write compares itself to this
     * by identity.
     */
    public final AtomicReference<OemDataSender> activeSenderRef =
            new AtomicReference<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OemDataFeature() {
    }

    public void transmitStartStopOemData(boolean canSendOemData) {
        logOemDataMessage("transmitReadChannelStateIfPossible(canHandleOemData=" + canSendOemData + ")");
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_START_STOP_OEM_DATA", canSendOemData);
        ServiceClient thisServiceClientRef = serviceClientRef.get();
        boolean isIVIDeviceCapableOfReceivingOemData =
                ((ConnectionState.OEM_CAPABLE_IVI == connectionState.get()));
        // With no client or a non-OEM-capable state the request is simply not sent.
        if (thisServiceClientRef != null && isIVIDeviceCapableOfReceivingOemData) {
            ((ServiceClientImpl) thisServiceClientRef).callMethod(
                    24, bundle
            );
        }
    }

    public static void logOemDataMessage(String message) {
        Logger.logDebug(Logger.LogComponent.OemData, "OemDataFeature/" + message);
    }
}
