/*
 * Shows or hides the keyboard through the shared KeyboardHandler when a view's focus changes, then
 * passes the event on to any listener registered for that view in ListenerRegistry. In touch mode,
 * an EditText that gains focus is recorded and the keyboard is shown, and any view that loses
 * focus hides it. Outside touch mode, the keyboard is only refreshed when it is already visible
 * and focus moves to a different EditText. Once the handler has no keyboard, nothing is done, and
 * the event is not forwarded either.
 */
package com.bosch.myspin.serversdk;

import android.view.View;
import android.widget.EditText;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * A wrapper class for the EditText {@link View.OnFocusChangeListener} used to
 * show or hide the keyboard when the focus has changed for an EditText.
 */
public final class KeyboardFocusListener implements View.OnFocusChangeListener {

    public final KeyboardHandler keyboardHandler;

    /**
     * Standard constructor.
     * 
     * @param keyboardHandler
     *            The KeyboardHandler that is used when the focus changes.
     */
    public KeyboardFocusListener(KeyboardHandler keyboardHandler) {
        this.keyboardHandler = keyboardHandler;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {

        if (keyboardHandler.getKeyboard() == null) {
            // early exit to prevent detached keyboard from handling focus change callbacks
            Logger.logDebug(KeyboardHandler.logComponent, "MySpinOnFocusChangeListener/onFocusChange, "
                + "Keyboard for this activity has already been dismissed, this focus change event "
                + "will not be handled.");
            return;
        }

        if (v.isInTouchMode()) {
            if (hasFocus) {
                if (v instanceof EditText) {
                    // Recorded before showKeyboard so that the keyboard is shown for this field.
                    keyboardHandler.focusedEditText = (EditText) v;
                    Logger.logDebug(KeyboardHandler.logComponent,
                        "KeyboardHandler/onFocusChangeshow keyboard on focus");
                    keyboardHandler.showKeyboard();
                }
            } else {
                // Any view losing focus hides the keyboard, not only an EditText.
                keyboardHandler.hideKeyboard();
            }
        } else {
            if (hasFocus) {
                Logger.logDebug(KeyboardHandler.logComponent, "KeyboardHandler/isKeyboardVisible");
                if (keyboardHandler.keyboardView != null
                        && keyboardHandler.keyboardVisible
                        && v instanceof EditText) {
                    // Acts only when the recorded field differs from the new one; hide then show,
                    // in that order, refreshes the keyboard for the newly recorded field.
                    if (keyboardHandler.focusedEditText != null
                            && keyboardHandler.focusedEditText != v) {
                        Logger.logDebug(KeyboardHandler.logComponent,
                            "KeyboardHandler/onFocusChange currently in focus control mode, "
                            + "detected that currently focused edit text field has changed, "
                            + "therefore will request keyboard update logic");
                        keyboardHandler.focusedEditText = (EditText) v;
                        keyboardHandler.hideKeyboard();
                        keyboardHandler.showKeyboard();
                    }
                }
            }
        }

        // Notify other focus listeners
        final View.OnFocusChangeListener listener =
            (View.OnFocusChangeListener) ListenerRegistry.getInstance().focusListeners.get(v);
        // Runs in both modes after the keyboard handling; the early return above skips this too.
        if (listener != null) {
            Logger.logDebug(KeyboardHandler.logComponent,
                "KeyboardHandler/onFocusChange, "
                + "Delegating call to registered onFocusChangeListener");
            listener.onFocusChange(v, hasFocus);
        }
    }
}
