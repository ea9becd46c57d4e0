/*
 * Receives audio focus changes from AudioManager and only logs each new focus value, using the
 * Bluetooth SCO manager's log component.
 */
package com.bosch.myspin.serversdk;

import android.media.AudioManager;

import com.bosch.myspin.serversdk.utils.Logger;

public final class AudioFocusListener2 implements AudioManager.OnAudioFocusChangeListener {
    public AudioFocusListener2() {
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        Logger.logDebug(BluetoothScoManager.logComponent, "BluetoothScoManager/onAudioFocusChange " + focusChange);
    }
}
