package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Shared log component for Bluetooth SCO audio messages.
 */
public abstract class BluetoothScoManager {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.AudioManagement;
}
