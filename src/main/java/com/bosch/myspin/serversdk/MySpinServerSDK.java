package com.bosch.myspin.serversdk;

import android.app.Application;
import android.os.Bundle;

import com.bosch.myspin.serversdk.audiomanagement.AudioControl;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;
import com.bosch.myspin.serversdk.service.client.ConnectionStateHolder;
import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Entry point of the mySPIN server SDK for the app: whether a head unit is connected, listeners
 * for connection changes and knob events, and audio focus requests to the head unit. The one
 * instance lives in {@link ServerSdkHolder}.
 */
public final class MySpinServerSDK {

    public static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;

    /**
     * Number of the launcher method that takes audio focus requests and releases; the bundle
     * carries the {@link AudioControl} code and the {@link AudioType} code.
     */
    private static final int METHOD_AUDIO_CONTROL = 30;

    /** Connection state as the launcher reported it, and the app's connection state listeners. */
    public final ConnectionStateHolder connectionStateHolder = new ConnectionStateHolder();

    /** The audio focus listeners and, while bound, the client that reaches the launcher. */
    public final AudioFocusManager audioFocusManager = new AudioFocusManager();

    /** The one listener that gets the head unit's knob and button events, or null. */
    public volatile MySpinFocusControlListener focusControlListener;

    /** The application registered last. */
    private volatile Application application;

    MySpinServerSDK() {
    }

    /**
     * Returns the SDK instance shared by the whole app.
     */
    public static MySpinServerSDK sharedInstance() {
        return ServerSdkHolder.server;
    }

    /**
     * Registers the app with the SDK. Called on every activity start, so a repeat with the same
     * application does nothing.
     */
    public void registerApplication(Application application) {
        if (this.application != application) {
            this.application = application;
            Logger.logInfo(logComponent, "MySpinServerSDK/registerApplication " + application.getPackageName());
        }
    }

    /**
     * True while a head unit is connected; false before the launcher reported anything.
     */
    public boolean isConnected() {
        return connectionStateHolder.isConnected();
    }

    /**
     * Adds a listener; a listener added while connected hears "connected" at once. Adding the
     * same listener twice keeps it once.
     */
    public void registerConnectionStateListener(ConnectionStateListener listener) {
        connectionStateHolder.addConnectionStateListener(listener);
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) {
        connectionStateHolder.connectionStateListeners.remove(listener);
    }

    /**
     * Sets the one listener for knob and button events, replacing any earlier one.
     */
    public void setFocusControlListener(MySpinFocusControlListener listener) {
        focusControlListener = listener;
    }

    public void removeFocusControlListener() {
        focusControlListener = null;
    }

    @SuppressWarnings("unchecked")
    public void addAudioFocusListener(AudioFocusListener listener) {
        audioFocusManager.listeners.add(listener);
    }

    public void removeAudioFocusListener(AudioFocusListener listener) {
        audioFocusManager.listeners.remove(listener);
    }

    /**
     * Asks the head unit for audio focus of the given type; the answer comes to the audio focus
     * listeners.
     *
     * @throws MySpinException when no head unit is connected
     */
    public void requestAudioFocus(AudioType audioType) throws MySpinException {
        sendAudioControl(AudioControl.Request, audioType);
    }

    /**
     * Gives the head unit back the audio focus of the given type.
     *
     * @throws MySpinException when no head unit is connected
     */
    public void releaseAudioFocus(AudioType audioType) throws MySpinException {
        sendAudioControl(AudioControl.Release, audioType);
    }

    /**
     * Sends an audio focus request or release to the launcher.
     */
    private void sendAudioControl(AudioControl control, AudioType audioType) throws MySpinException {
        ServiceClient client = audioFocusManager.focusState;
        if (!isConnected() || client == null) {
            throw new MySpinException("mySPIN is not connected");
        }
        Logger.logDebug(AudioFocusManager.logComponent, "MySpinServerSDK/" + control + " audio focus " + audioType);
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_AUDIO_CONTROL", control.valueOf());
        bundle.putInt("KEY_AUDIO_TYPE", audioType.valueOf());
        client.callMethod(METHOD_AUDIO_CONTROL, bundle);
    }

    /**
     * Hears when a head unit connects (true) or disconnects (false), on the main thread.
     */
    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected);
    }
}
