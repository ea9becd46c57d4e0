package keyboard.logging;

import android.content.Intent;

/**
 * Static holder for the source of the service {@link Intent}.
 */
public abstract class ServiceIntentProvider {

    private static IntentSource source;

    /**
     * Returns the current service intent, or null when no source is set.
     */
    public static Intent currentServiceIntent() {
        // Reading the field once means the null check and the call use the same source, even if
        // setSource runs between them.
        IntentSource currentSource = source;
        return currentSource != null ? currentSource.getServiceIntent() : null;
    }

    /**
     * Sets the source used for fetching the service Intent.
     */
    public static void setSource(IntentSource newSource) {
        // Passing null makes currentServiceIntent return null.
        source = newSource;
    }

    /**
     * Supplies the service intent.
     */
    public interface IntentSource {

        Intent getServiceIntent();
    }
}
