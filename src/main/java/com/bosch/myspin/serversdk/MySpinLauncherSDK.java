/*
 * Launcher-facing singleton that toggles the global ViewCapturer.capturingEnabled flag and records
 * the launcher app state. Effects reach the host through the ConnectionManager set by
 * setConnection, and it is held weakly so this object does not keep it alive. enableCapturing and
 * setLauncherAppState touch the connection only while its state is MYSPIN_CONNECTED; otherwise
 * they change static state alone.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;

import com.bosch.myspin.serversdk.service.client.ServiceClientImpl;
import com.bosch.myspin.serversdk.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * API for Launcher apps.
 */
public final class MySpinLauncherSDK {
    /**
     * Log component.
     */
    private static final Logger.LogComponent logComponent = Logger.LogComponent.LauncherSDK;

    /**
     * Default constructor.
     */
    MySpinLauncherSDK() {
    }

    /**
     * @return the singleton instance of the API.
     */
    public static synchronized MySpinLauncherSDK sharedInstance() {
        return LauncherHolder.launcher;
    }

    /** Store the connection in a weak reference. */
    private WeakReference connectionRef = new WeakReference(null);

    /**
     * Sets up a connection.
     * @param newConnection new connection
     */
    final void setConnection(final ConnectionManager newConnection) {
        // Replaces the previous connection; passing null clears it, and later calls then skip all
        // connection work.
        connectionRef = new WeakReference(newConnection);
    }

    /**
     * Disable the capturing of view hierarchy.
     */
    public void disableCapturing() {
        Logger.logDebug(logComponent, "MySpinLauncherSDK/disableCapturing");
        // Only clears the flag; no task is posted and a pending capture flag on the capturer is
        // left as it is.
        ViewCapturer.capturingEnabled = false;
    }

    /**
     * Enable the capturing of view hierarchy.
     */
    public void enableCapturing() {
        Logger.logDebug(logComponent, "MySpinLauncherSDK/enableCapturing");
        // The early return keeps repeated calls from posting duplicate CaptureStartTasks.
        if (ViewCapturer.capturingEnabled) {
            // no need to fire if already enabled
            return;
        }

        // enable view capturer
        ViewCapturer.capturingEnabled = true;

        // process current view hierarchy
        if (connectionRef.get() != null) {
            ConnectionManager connection = (ConnectionManager) connectionRef.get();
            if (connection.connectionState.get() == ConnectionState2.MYSPIN_CONNECTED) {
                ViewCapturer viewCapturer = connection.screenCapturer.viewCapturer;
                // A ready capturer gets a CaptureStartTask posted to its handler; otherwise the
                // flag below defers the start.
                if (viewCapturer.ready) {
                    viewCapturer.handler.post(new CaptureStartTask(viewCapturer));
                } else {
                    // capture once the capturer is ready
                    viewCapturer.capturePending = true;
                }
            }
        }
    }

    /**
     * Sets the launcher app state and forwards it to the SDK server when connected.
     * @param state indicates state of the launcher
     */
    public void setLauncherAppState(LauncherAppStateFeature$State state) {
        Logger.logDebug(logComponent, "MySpinLauncherSDK/setLauncherAppState() called "
                + "with: state = [" + state + "]");
        Logger.LogComponent featureLogComponent = LauncherAppStateFeature.logComponent;
        Logger.logDebug(featureLogComponent, "LauncherAppStateFeature/setLauncherState() called with: state = [" + state + "]");
        // UNKNOWN is rejected before storing, so the static state keeps its last valid value.
        if (state == LauncherAppStateFeature$State.UNKNOWN) {
            throw new IllegalArgumentException("state UNKNOWN cannot be set");
        }
        // Stored even when no connection is set or connected; only the forwarding below depends on
        // the connection.
        LauncherAppStateFeature.launcherAppState = state;
        if (connectionRef.get() != null) {
            ConnectionManager connection = (ConnectionManager) connectionRef.get();
            if (connection.connectionState.get() == ConnectionState2.MYSPIN_CONNECTED) {
                ComponentProvider provider = connection.componentProvider;
                // Creates the feature lazily on the component provider the first time a state
                // arrives while connected.
                if (provider.launcherAppStateFeature == null) {
                    provider.launcherAppStateFeature = new LauncherAppStateFeature();
                }
                LauncherAppStateFeature feature = provider.launcherAppStateFeature;
                Logger.logDebug(featureLogComponent, "LauncherAppStateFeature/onLauncherAppStateChanged() called");
                if (LauncherAppStateFeature.launcherAppState != LauncherAppStateFeature$State.UNKNOWN) {
                    Logger.logDebug(featureLogComponent, "LauncherAppStateFeature/forwardLauncherAppState() called");
                    if (LauncherAppStateFeature.launcherAppState == LauncherAppStateFeature$State.UNKNOWN) {
                        throw new IllegalStateException("forwardLauncherAppState for state UNKNOWN is not possible.");
                    }
                    // Throws after the state has already been stored, so the stored state and the
                    // host's view can differ.
                    if (feature.serviceClient == null) {
                        throw new IllegalStateException("forwardLauncherAppState not possible, as LauncherAppStateFeature is not initialized.");
                    }
                    Bundle bundle = new Bundle();
                    // Sent as the ordinal, NotVisible 0, VisibleFirst 1, VisibleOther 2, so
                    // reordering the enum changes the values sent.
                    bundle.putInt("com.bosch.myspin.KEY_LAUNCHER_APP_STATE", LauncherAppStateFeature.launcherAppState.ordinal());
                    ((ServiceClientImpl) feature.serviceClient).callMethod(21, bundle);
                }
            }
        }
    }
}
