/*
 * Runnable that carries one key and byte payload. When run, it hands them to the receiver the
 * feature currently holds, or logs a warning and drops the payload if none is held.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

public final class OemDataDispatcher implements Runnable {
    public final OemDataFeature feature;
    public final int key;
    public final byte[] data;

    public OemDataDispatcher(OemDataFeature feature,
                             int key,
                             byte[] data) {
        this.feature = feature;
        this.key = key;
        this.data = data;
    }

    /** Delivers the received data to the registered receiver, if there is one. */
    @Override
    public final void run() {
        final OemDataReceiver receiver = feature.dataListenerRef.get();
        if (receiver != null) {
            // data must be non-null, because its length is logged before delivery.
            OemDataFeature.logOemDataMessage("onOemDataReceived with key=" + key + " with data size=" + data.length);
            receiver.onOemDataReceived(key, data);
        } else {
            Logger.logWarning(Logger.LogComponent.OemData, "OemDataFeature/"
                    + "onOemDataReceived called and posted, but the read-channel is already closed, packet will be dropped");
        }
    }
}
