package com.bosch.myspin.serversdk;

import android.os.Bundle;

import com.bosch.myspin.serversdk.service.client.ServiceClientImpl;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.concurrent.CopyOnWriteArraySet;

public final class PushToTalkFeature {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.PushToTalk;
    // thread-safe holder for multiple listeners
    public final CopyOnWriteArraySet<PushToTalkListener> listeners = new CopyOnWriteArraySet<>();
    /** Reference on the service client used to communicate with the service. */
    public volatile ServiceClient serviceClient;
    /** Indicates if the PushToTalk callback is enabled. */
    public volatile boolean enabled;
    /**
     * Not volatile. In this class it is read only under the instance lock, in sendPushToTalkState.
     */
    public boolean serviceBound;

    /**
     * Sends whether PushToTalk events can be handled.
     * @param canHandlePttEvent indicates the button is available (true) or not available
     */
    public synchronized void sendPushToTalkState(boolean canHandlePttEvent) {
        // When not bound, nothing is sent and the state is not stored for a later send.
        if (serviceBound) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("KEY_CAN_HANDLE_PTT_EVENT", canHandlePttEvent);
            ((ServiceClientImpl) serviceClient).callMethod(
                    23, bundle);
        }
    }

    /** Deinitializes the PushToTalkFeature, performing the necessary cleanups. */
    public synchronized void deinitialize2() {
        Logger.logDebug(logComponent, "PushToTalkFeature/deinitialize()");
        // serviceBound is left unchanged here; only the client, the enabled flag and the listeners
        // are reset.
        serviceClient = null;
        enabled = false;
        listeners.clear();
    }
}
