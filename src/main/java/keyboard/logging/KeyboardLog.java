package keyboard.logging;

import android.util.Log;

/**
 * Static entry point for logging through a replaceable {@link KeyboardLogger}.
 */
public abstract class KeyboardLog {

    /**
     * Logging class currently in-use; set to logcat by default, replace if custom behavior is
     * needed (see {@link #setLogger(KeyboardLogger)}).
     */
    private static KeyboardLogger logger = new LogcatLogger();

    /**
     * Logs the active logger's class name through that same logger.
     */
    private static void logLoggerInfo() {
        logDebug2("KeyboardLib:KeyboardKeyboardLogger info: " + logger.getClass().getName());
    }

    /**
     * Every static entry point forwards to whichever logger is current at call time.
     */
    public static void logDebug2(String message) {
        logger.logDebug(message);
    }

    public static void logError2(String message) {
        logger.logError(message);
    }

    public static void logErrorWithCause(String message, Throwable throwable) {
        logger.logError(message, throwable);
    }

    public static void logWarning2(String message) {
        logger.logWarning(message);
    }

    public static void logWarningWithCause(String message, Throwable throwable) {
        logger.logWarning(message, throwable);
    }

    /**
     * Replaces the logger in use and logs which logger is now active.
     */
    public static void setLogger(KeyboardLogger newLogger) {
        // Passing null throws NullPointerException at once in logLoggerInfo, and every later call
        // throws too.
        logger = newLogger;
        // Runs after the assignment, so the message goes through the new logger and names it.
        logLoggerInfo();
    }

    /**
     * Default logger option, prints to Android's logcat.
     */
    private static class LogcatLogger implements KeyboardLogger {

        private LogcatLogger() {
        }

        @Override
        public void logError(String message) {
            Log.e("KEYBOARD", message);
        }

        @Override
        public void logWarning(String message) {
            Log.w("KEYBOARD", message);
        }

        @Override
        public void logError(String message, Throwable throwable) {
            Log.e("KEYBOARD", message, throwable);
        }

        @Override
        public void logWarning(String message, Throwable throwable) {
            Log.w("KEYBOARD", message, throwable);
        }

        @Override
        public void logDebug(String message) {
            Log.d("KEYBOARD", message);
        }
    }
}
