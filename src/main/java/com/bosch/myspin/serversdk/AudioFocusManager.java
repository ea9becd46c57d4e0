/*
 * Holds shared audio-focus state: a thread-safe listener set, plus a focus flag and focus state
 * marked volatile so other threads read them without locking.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

import java.util.concurrent.CopyOnWriteArraySet;

public final class AudioFocusManager {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.AudioManagement;

    public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public volatile boolean focused;
    public volatile ServiceClient focusState;

}
