/*
 * Stand-in for the wearable support library's WearableActivity (com.google.android.support:wearable), which no
 * registry here serves. It keeps only what the watch screens call: an Activity that can be asked to stay on in
 * ambient mode.
 */
package android.support.wearable.activity;

import android.app.Activity;

/**
 * An activity of the watch UI.
 */
public abstract class WearableActivity extends Activity {

    private boolean ambientEnabled;

    /** Asks that the activity stays shown when the watch goes into ambient mode. */
    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    /** Whether {@link #setAmbientEnabled()} was called. */
    public final boolean isAmbientEnabled() {
        return ambientEnabled;
    }
}
