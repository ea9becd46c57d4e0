/*
 * Runnable that tells one listener whether an OEM data sender is available, judged by the
 * feature's enabled flag and connection state at the time it runs.
 */
package com.bosch.myspin.serversdk;

public final class OemSenderNotifier implements Runnable {
    public final OemDataFeature feature;
    public final OemDataSenderListener listener;

    public OemSenderNotifier(OemDataFeature feature, OemDataSenderListener listener) {
        this.feature = feature;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (feature.oemDataEnabled.get()) {
            OemDataFeature.logOemDataMessage("notify onOemDataSenderAvailable");
            // compareAndSet keeps the first stored sender, so repeated runs give every listener
            // the same instance; the new object is only stored when none is held.
            feature.activeSenderRef.compareAndSet(null, new OemDataSenderImpl(feature));
            listener.onOemDataSenderAvailable(feature.activeSenderRef.get());
        } else if (feature.connectionState.get() == ConnectionState.NON_OEM_IVI) {
            OemDataFeature.logOemDataMessage("notify onOemDataSenderUnavailable");
            listener.onOemDataSenderUnavailable();
        }
    }
}
