package com.bosch.myspin.serversdk;

/**
 * The ordinal is sent to the service, so the order of the constants must not change.
 */
public enum LauncherAppStateFeature$State {
     /** Launcher is not in foreground. */
    NotVisible,
    /** Launcher is in foreground and it is the first one. */
    VisibleFirst,
    /** Launcher is in foreground but not the first one. */
    VisibleOther,
    UNKNOWN
}
