/*
 * During a walk over a view tree, gives each EditText a touch listener and a focus listener bound
 * to the shared KeyboardHandler and ignores all other views. The window passed to the touch
 * listener is resolved at visit time, so a window that appears later is not picked up by listeners
 * already attached.
 */
package com.bosch.myspin.serversdk;

import android.view.View;
import android.view.Window;
import android.widget.EditText;

/** Utility class to register an OnTouchListener to an EditText view. */
public final class EditTextTouchAttacher implements ViewVisitor {

    public final KeyboardHandler keyboardHandler;

    /**
     * Constructs the Attacher.
     * @param keyboardHandler the KeyboardHandler
     */
    public EditTextTouchAttacher(KeyboardHandler keyboardHandler) {
        this.keyboardHandler = keyboardHandler;
    }

    @Override
    public void onViewVisited(View view) {
        if (view instanceof EditText) {
            // The window is looked up in this order: the handler's own window, then the dialog's
            // window, then the activity's window; if none is set it stays null, and the touch
            // listener then does nothing on touch.
            Window window = keyboardHandler.window;
            if (window == null) {
                if (keyboardHandler.dialog != null) {
                    window = keyboardHandler.dialog.getWindow();
                } else if (keyboardHandler.activity != null) {
                    window = keyboardHandler.activity.getWindow();
                }
            }
            // Each visit replaces any touch and focus listener already set on the view, so
            // visiting the same EditText twice leaves a fresh pair of listeners.
            view.setOnTouchListener(new EditTextTouchListener(keyboardHandler, window));
            view.setOnFocusChangeListener(new KeyboardFocusListener(keyboardHandler));
        }
    }
}
