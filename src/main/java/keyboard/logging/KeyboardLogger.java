package keyboard.logging;

/**
 * Interface to allow substitution of logging methods.
 */
public interface KeyboardLogger {

    void logError(String message);
    void logWarning(String message);
    /**
     * The Throwable overloads pass the cause along with the message.
     */
    void logError(String message, Throwable throwable);
    void logWarning(String message, Throwable throwable);
    void logDebug(String message);
}
