/*
 * Adapts the keyboard library's logging interface to the SDK Logger, forwarding each call
 * unchanged. Each level has a plain message form and a message-plus-Throwable form, and all of
 * them pass the same component.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

public final class KeyboardLogger implements keyboard.logging.KeyboardLogger {

    /**
     * Fixed component for every message, so callers of the interface never choose one.
     */
    public static final Logger.LogComponent logComponent = Logger.LogComponent.Keyboard;

    @Override
    public final void logDebug(final String message) {
        Logger.logDebug(logComponent, message);
    }

    @Override
    public final void logError(final String message) {
        Logger.logError(logComponent, message);
    }

    public final void logInfo(final String message) {
        Logger.logInfo(logComponent, message);
    }

    @Override
    public final void logWarning(final String message) {
        Logger.logWarning(logComponent, message);
    }

    public final void logDebug(final String message,
                               final Throwable throwable) {
        Logger.logDebug(logComponent, message, throwable);
    }

    @Override
    public final void logError(final String message,
                               final Throwable throwable) {
        Logger.logError(logComponent, message, throwable);
    }

    public final void logInfo(final String message,
                              final Throwable throwable) {
        Logger.logInfo(logComponent, message, throwable);
    }

    @Override
    public final void logWarning(final String message,
                                 final Throwable throwable) {
        Logger.logWarning(logComponent, message, throwable);
    }

}
