package com.bosch.myspin.serversdk.utils;

import android.util.Log;

/**
 * Static logger of the mySPIN SDK. Every message is written to logcat under the tag
 * "mySPIN:" followed by the component it belongs to, so each SDK area can be filtered on its own.
 */
public final class Logger {

    /** Prefix of every logcat tag written by the SDK. */
    private static final String TAG_PREFIX = "mySPIN:";

    /**
     * The SDK areas a message can belong to; the name becomes part of the logcat tag.
     */
    public enum LogComponent {
        ScreenCapturing,
        UI,
        SDKMain,
        OemData,
        VirtualDisplay,
        LauncherSDK,
        Keyboard,
        VoiceControl,
        VehicleData,
        TouchInjection,
        PushToTalk,
        AudioManagement,
        AppOverLockScreen
    }

    private Logger() {
    }

    /**
     * Builds the logcat tag of the given component.
     */
    private static String tag(LogComponent component) {
        return TAG_PREFIX + component;
    }

    /**
     * Logs a debug message of the given component.
     */
    public static void logDebug(LogComponent component, String message) {
        Log.d(tag(component), message);
    }

    /**
     * Logs a debug message of the given component together with a throwable.
     */
    public static void logDebug(LogComponent component, String message, Throwable throwable) {
        Log.d(tag(component), message, throwable);
    }

    /**
     * Logs an info message of the given component.
     */
    public static void logInfo(LogComponent component, String message) {
        Log.i(tag(component), message);
    }

    /**
     * Logs an info message of the given component together with a throwable.
     */
    public static void logInfo(LogComponent component, String message, Throwable throwable) {
        Log.i(tag(component), message, throwable);
    }

    /**
     * Logs a warning of the given component.
     */
    public static void logWarning(LogComponent component, String message) {
        Log.w(tag(component), message);
    }

    /**
     * Logs a warning of the given component together with a throwable.
     */
    public static void logWarning(LogComponent component, String message, Throwable throwable) {
        Log.w(tag(component), message, throwable);
    }

    /**
     * Logs an error of the given component.
     */
    public static void logError(LogComponent component, String message) {
        Log.e(tag(component), message);
    }

    /**
     * Logs an error of the given component together with a throwable.
     */
    public static void logError(LogComponent component, String message, Throwable throwable) {
        Log.e(tag(component), message, throwable);
    }
}
