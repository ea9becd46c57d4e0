package com.bosch.myspin.serversdk.service.client;

import com.bosch.myspin.serversdk.MySpinServerSDK;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the current connection state of the mySPIN connection (connected or disconnected).
 * When the state changes through {@link #setConnectionState(ConnectionState)}, all registered
 * {@link MySpinServerSDK.ConnectionStateListener}s are notified about the updated state.
 */
public final class ConnectionStateHolder {

    /** variable stating the current {@link ConnectionState} of this service.*/
    public volatile ConnectionState connectionState = ConnectionState.UNDEFINED;

    /** contains all connection state listeners registered for this service */
    public final CopyOnWriteArraySet<MySpinServerSDK.ConnectionStateListener> connectionStateListeners
        = new CopyOnWriteArraySet<>();

    /**
     * Synchronized with setConnectionState, so a new listener gets either the replayed CONNECTED
     * state below or the next change notification, exactly once. Only CONNECTED is replayed; a
     * listener added while disconnected hears nothing until the state changes.
     */
    public final synchronized void addConnectionStateListener(final MySpinServerSDK.ConnectionStateListener connectionStateListener) {
        if (connectionStateListener != null) {
            connectionStateListeners.add(connectionStateListener);
            /* Update the given connection state listener with the current connection state */
            if (ConnectionState.CONNECTED == connectionState) {
                connectionStateListener.onConnectionStateChanged(true);
            }
        } else {
            // A null listener is rejected with an exception instead of being ignored.
            throw new IllegalArgumentException("Listener object must not be null");
        }
    }

    public final synchronized boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public final synchronized void setConnectionState(ConnectionState connectionState) {
        // UNDEFINED is ignored, and setting the current state again does nothing, so listeners
        // hear only real transitions.
        if (connectionState != ConnectionState.UNDEFINED && this.connectionState != connectionState) {
            this.connectionState = connectionState;
            /* If data was set - send notification to all connection listeners */
            final boolean state;
            if (ConnectionState.CONNECTED == connectionState) {
                state = true;
            } else if (ConnectionState.DISCONNECTED == connectionState) {
                state = false;
            } else {
                throw new IllegalArgumentException("toBoolean(UNDEFINED) is not supported!");
            }
            // Listeners run on the caller's thread while this holder's lock is held.
            for (MySpinServerSDK.ConnectionStateListener listener : connectionStateListeners) {
                listener.onConnectionStateChanged(state);
            }
        }
    }
}
