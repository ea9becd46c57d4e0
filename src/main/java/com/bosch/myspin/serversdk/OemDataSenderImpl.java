/*
 * Sends one OEM data value over the feature's service client. write checks the size, the
 * connection and that this instance is the feature's active sender, then fills the shared bundle
 * under its lock and calls service method 25 for a result. The send happens only with a client set
 * and state OEM_CAPABLE_IVI.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;

import com.bosch.myspin.serversdk.service.client.ServiceClientImpl;

/**
 * {@link OemDataSender} Implementation
 */
public final class OemDataSenderImpl implements OemDataSender {

    public final OemDataFeature mOemDataFeature;

    public OemDataSenderImpl(OemDataFeature oemDataFeature) {
        mOemDataFeature = oemDataFeature;
    }

    @Override
    public void write(int propertyKey, byte[] valueBuffer) throws MySpinException {

        // A null valueBuffer throws NullPointerException here, before any logging.
        final int valueBufferLength = valueBuffer.length;
        OemDataFeature.logOemDataMessage("writeOemData with key: " + propertyKey + " data size: " + valueBufferLength);

        // The limit is inclusive: a 65536-byte buffer passes, 65537 bytes throws.
        if (valueBufferLength > 65536) {
            throw new IllegalArgumentException("Data exceeds allowed size of 64 KByte");
        }

        // Only DISCONNECTED throws; other states that are not OEM_CAPABLE_IVI pass the checks but
        // skip the send below silently.
        if (ConnectionState.DISCONNECTED == mOemDataFeature.connectionState.get()) {
            throw new MySpinException("mySPIN is not connected");
        }

        // A sender kept from an earlier connection is rejected once activeSenderRef points to
        // another instance or to null.
        if (this != mOemDataFeature.activeSenderRef.get()) {
            throw new IllegalStateException("This OemDataSender instance does not belong to the current mySPIN connection. "
                    + "Please acquire for new connection a new OemDataSender by using the OemDataSenderListener");
        }

        // The lock is held until callMethodForResult returns, so a concurrent write cannot replace
        // the key or array before the bundle is handed over.
        synchronized (mOemDataFeature.oemDataBundle) {
        mOemDataFeature.oemDataBundle.clear();
        mOemDataFeature.oemDataBundle.putInt("KEY_OEM_DATA_KEY",
                propertyKey);
        mOemDataFeature.oemDataBundle.putByteArray("KEY_OEM_DATA_ARRAY",
                valueBuffer);
        ServiceClient thisServiceClientRef = mOemDataFeature.serviceClientRef.get();
        boolean isIVIDeviceCapableOfReceivingOemData =
                ((ConnectionState.OEM_CAPABLE_IVI == mOemDataFeature.connectionState.get()));
        if (thisServiceClientRef != null && isIVIDeviceCapableOfReceivingOemData) {
            ((ServiceClientImpl) thisServiceClientRef).callMethodForResult(
                    25,
                    mOemDataFeature.oemDataBundle);
        }
        }
    }

}
