package com.bosch.myspin.serversdk.service.client;

/**
 * The app-visible mySPIN connection state kept by {@link ConnectionStateHolder}. UNDEFINED is
 * the state before the launcher has reported anything.
 */
public enum ConnectionState {
    UNDEFINED,
    CONNECTED,
    DISCONNECTED
}
