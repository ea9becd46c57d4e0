package com.bosch.myspin.serversdk;

/**
 * Lazily creates one instance per component and keeps it. Volatile fields use double-checked
 * locking; the others are created without a lock and expect first use from one thread.
 */
public final class ComponentProvider {
    public volatile com.bosch.myspin.serversdk.service.client.ConnectionStateHolder serviceClient;
    public volatile AudioRouter audioRouter;
    public volatile NavigationController navigationController;
    public KeyboardHandler overlayController;
    public volatile OemDataFeature settingsManager;
    public MainSdkState screenProvider;
    public com.bosch.myspin.serversdk.service.client.opengl.GlRenderer glRenderer;
    public volatile ConfigurationStore configurationStore;
    public volatile PushToTalkFeature eventDispatcher;
    public ScreenCaptureManager frameRenderer;
    public volatile ScreenCapturer screenCapturer;
    public WindowHierarchyTracker windowTracker;
    public DialogHandler touchHandler;
    public com.bosch.myspin.serversdk.appoverlock.AppOverLockState appOverlockController;
    public volatile AudioFocusManager audioFocusManager;
    public volatile com.bosch.myspin.serversdk.voicecontrol.VoiceControlManager voiceControlManager;
    public LauncherAppState viewHelper;

    //App lock controller
    public final com.bosch.myspin.serversdk.appoverlock.AppOverLockState getAppOverlockController() {
        // Not locked, so the first call must come from one thread; concurrent first calls could
        // each create their own instance.
        if (appOverlockController == null) {
            appOverlockController = new com.bosch.myspin.serversdk.appoverlock.AppOverLockState();
        }
        return appOverlockController;
    }

    /**
     * Get the current AudioFocusManager instance. If not initialised
     * a new instance of the AudioFocusManager will be created.
     *
     * @return the current AudioFocusManager instance.
     */
    public final AudioFocusManager getAudioFocusManager() {
        // The unlocked check keeps later calls lock-free. Because the field is volatile, a
        // reference is only seen once construction has finished.
        if (audioFocusManager == null) {
            synchronized (this) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                if (audioFocusManager == null) {
                    audioFocusManager = new AudioFocusManager();
                }
            }
        }
        // Reads the volatile field again; after the checks above it is never null.
        return audioFocusManager;
    }

    /**
     * Same double-checked pattern. The lock is the provider itself, so every locked getter here
     * serializes first creation.
     */
    public final com.bosch.myspin.serversdk.service.client.ConnectionStateHolder getServiceClient() {
        if (serviceClient == null) {
            synchronized (this) {
                if (serviceClient == null) {
                    serviceClient = new com.bosch.myspin.serversdk.service.client.ConnectionStateHolder();
                }
            }
        }
        return serviceClient;
    }

    /**
     * Get the current DialogHandler instance. If not initialised a new instance of the DialogHandler
     * will be created.
     *
     * @return Instance of the DialogHandler
     */
    public final DialogHandler getTouchHandler() {
        // Created without a lock; the first call must not race with another thread, or two
        // handlers may exist.
        if (touchHandler == null) {
            touchHandler = new DialogHandler();
        }
        return touchHandler;
    }

    /**
     * Get the current NavigationController instance. If the NavigationController is not initialized
     * a new instance of the NavigationController will be created.
     *
     * @return the current NavigationController instance.
     */
    public final NavigationController getNavigationController() {
        if (navigationController == null) {
            synchronized (this) {
                if (navigationController == null) {
                    navigationController = new NavigationController();
                }
            }
        }
        return navigationController;
    }

    /**
     * Get the current AudioRouter instance. If the AudioRouter is not initialized
     * a new instance of the AudioRouter will be created.
     *
     * @return the current AudioRouter instance.
     */
    public final AudioRouter getAudioRouter() {
        if (audioRouter == null) {
            synchronized (this) {
                if (audioRouter == null) {
                    audioRouter = new AudioRouter();
                }
            }
        }
        return audioRouter;
    }

    /**
     * Get the current KeyboardHandler instance. If not initialised a new instance
     * of the KeyboardHandler will be created.
     *
     * @return Instance of KeyboardHandler.
     */
    public final KeyboardHandler getOverlayController() {
        // As with the touch handler, no lock guards creation, so first use belongs on a single
        // thread.
        if (overlayController == null) {
            overlayController = new KeyboardHandler();
        }
        return overlayController;
    }

    /**
     * Get the OemDataFeature instance. If not initialised a new instance
     * of the OemDataFeature will be created.
     * @return the OemDataFeature instance
     */
    public final OemDataFeature getSettingsManager() {
        if (settingsManager == null) {
            synchronized (this) {
                if (settingsManager == null) {
                    settingsManager = new OemDataFeature();
                }
            }
        }
        return settingsManager;
    }

    /**
     * Get a GlRenderer instance. If not initialised a new instance
     * of the GlRenderer will be created.
     * @return the GlRenderer instance
     */
    public final com.bosch.myspin.serversdk.service.client.opengl.GlRenderer getGlRenderer() {
        // Lazy creation without a lock. The field is not volatile, so another thread may not see
        // an instance made elsewhere.
        if (glRenderer == null) {
            glRenderer = new com.bosch.myspin.serversdk.service.client.opengl.GlRenderer();
        }
        return glRenderer;
    }

    /**
     * Get a ConfigurationStore instance. If not initialised a new instance
     * of the ConfigurationStore will be created.
     *
     * @return the ConfigurationStore instance
     */
    public final ConfigurationStore getConfigurationStore() {
        if (configurationStore == null) {
            synchronized (this) {
                if (configurationStore == null) {
                    configurationStore = new ConfigurationStore();
                }
            }
        }
        return configurationStore;
    }

    /**
     * Get a PushToTalkFeature instance. If not initialised a new instance
     * of the PushToTalkFeature will be created.
     *
     * @return the PushToTalkFeature instance
     */
    public final PushToTalkFeature getEventDispatcher() {
        if (eventDispatcher == null) {
            synchronized (this) {
                if (eventDispatcher == null) {
                    eventDispatcher = new PushToTalkFeature();
                }
            }
        }
        return eventDispatcher;
    }

    /**
     * Get a ScreenCaptureManager instance. If not initialised a new instance
     * of the ScreenCaptureManager will be created.
     *
     * @return the ScreenCaptureManager instance
     */
    public final ScreenCaptureManager getFrameRenderer() {
        // Same unlocked pattern as the GL renderer.
        if (frameRenderer == null) {
            frameRenderer = new ScreenCaptureManager();
        }
        return frameRenderer;
    }

    /**
     * Get a ScreenCapturer instance. If not initialised a new instance
     * of the ScreenCapturer will be created.
     *
     * @return the ScreenCapturer instance
     */
    public final ScreenCapturer getScreenCapturer() {
        if (screenCapturer == null) {
            synchronized (this) {
                if (screenCapturer == null) {
                    screenCapturer = new ScreenCapturer();
                }
            }
        }
        return screenCapturer;
    }

    /**
     * Get a WindowHierarchyTracker instance. If not initialised a new instance
     * of the WindowHierarchyTracker will be created.
     *
     * @return the WindowHierarchyTracker instance
     */
    public final WindowHierarchyTracker getWindowTracker() {
        // Same unlocked pattern; callers sharing one tracker must reach here from a single thread.
        if (windowTracker == null) {
            windowTracker = new WindowHierarchyTracker();
        }
        return windowTracker;
    }

    /**
     * Get the VoiceControlManager instance. If not initialised a new instance
     * of the VoiceControlManager will be created.
     *
     * @return VoiceControlManager instance.
     */
    public final com.bosch.myspin.serversdk.voicecontrol.VoiceControlManager getVoiceControlManager() {
        if (voiceControlManager == null) {
            synchronized (this) {
                if (voiceControlManager == null) {
                    voiceControlManager = new com.bosch.myspin.serversdk.voicecontrol.VoiceControlManager();
                }
            }
        }
        return voiceControlManager;
    }

}
