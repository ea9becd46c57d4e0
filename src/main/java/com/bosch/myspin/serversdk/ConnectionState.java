package com.bosch.myspin.serversdk;

/**
 * Enum to define the current application connection state to the vehicle.
 */
public enum ConnectionState {
    /** Disconnected state. */
    DISCONNECTED,
    /** Connected to OEM capable vehicle state. */
    OEM_CAPABLE_IVI,
    /** Connected to Non OEM capable vehicle state. */
    NON_OEM_IVI
}
