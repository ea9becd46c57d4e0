package com.bosch.myspin.serversdk;

import android.os.Handler;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Handles OEM data sending and receiving with the connected device.
 */
public class OemDataManager {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.OemData;

    /**
     * Registers a receiver for OEM data messages from the connected device.
     * The receiver is notified via the {@link Handler} provided here.
     * If a receiver was registered before, it will be replaced.
     *
     * @param receiver
     *            The receiver for data from the connected device.
     * @param handler
     *            The Handler used to notify the receiver.
     */
    public void registerOemDataReceiver(final OemDataReceiver receiver, final Handler handler) {
        // Every public method returns silently once the SDK is disposed, so nothing is stored,
        // started or cleared after disposal.
        final MySpinServerSDK sdk = MySpinServerSDK.sharedInstance();
        if (sdk.isDisposed()) {
            return;
        }
        Logger.logDebug(logComponent, "OemDataManager/registerOemDataReceiver(OemDataReceiver,Handler)");
        OemDataFeature feature = sdk.features.getOemDataFeature();
        OemDataFeature.logOemDataMessage("registerOemDataReceiver(OemDataReceiver, Handler)");
        // Both references are set before transmitStartStopOemData(true) is called. A second
        // registration overwrites the receiver and handler of the first.
        feature.dataSenderRef.set(receiver);
        feature.dataListenerRef.set(handler);
        feature.transmitStartStopOemData(true);
    }

    /**
     * Registers a listener which will be informed of the OEM data sender session.
     * If a listener was registered before, it will be replaced.
     *
     * @param listener
     *            The listener for the sender session.
     */
    public void registerOemDataSenderListener(OemDataSenderListener listener) {
        final MySpinServerSDK sdk = MySpinServerSDK.sharedInstance();
        if (sdk.isDisposed()) {
            return;
        }
        Logger.logDebug(logComponent, "OemDataManager/registerOemDataSenderListener(OemDataSenderListener)");
        OemDataFeature feature = sdk.features.getOemDataFeature();
        OemDataFeature.logOemDataMessage("registerOemDataSenderListener");
        feature.sessionRef.set(listener);
        // The listener is notified later on mainHandler, not during this call.
        feature.mainHandler.post(new OemSenderNotifier(feature, listener));
    }

    /**
     * Unregisters the OEM data receiver, removes all pending callbacks and messages from its
     * Handler and stops the transmission of OEM data messages from the connected device.
     */
    public void unregisterOemDataReceiver() {
        final MySpinServerSDK sdk = MySpinServerSDK.sharedInstance();
        if (sdk.isDisposed()) {
            return;
        }
        Logger.logDebug(logComponent, "OemDataManager/unregisterOemDataReceiver()");
        OemDataFeature feature = sdk.features.getOemDataFeature();
        OemDataFeature.logOemDataMessage("unregisterOemDataReceiver()");
        // The receiver is cleared first. getAndSet then takes the handler out in one step, so its
        // queue is emptied only by whichever caller got it.
        feature.dataSenderRef.set(null);
        final Handler handler = (Handler) feature.dataListenerRef.getAndSet(null);
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, including
            // ones it holds for other purposes.
            handler.removeCallbacksAndMessages(null);
        }
        feature.transmitStartStopOemData(false);
    }

    /**
     * Unregisters the listener for the OEM data sender session.
     */
    public void unregisterOemDataSenderListener() {
        final MySpinServerSDK sdk = MySpinServerSDK.sharedInstance();
        if (sdk.isDisposed()) {
            return;
        }
        Logger.logDebug(logComponent, "OemDataManager/unregisterOemDataSenderListener()");
        OemDataFeature feature = sdk.features.getOemDataFeature();
        OemDataFeature.logOemDataMessage("unregisterOemDataSenderListener");
        // Only the reference is cleared. A notification already posted to mainHandler is not
        // cancelled.
        feature.sessionRef.set(null);
    }
}
