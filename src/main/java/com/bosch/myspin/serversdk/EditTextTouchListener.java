package com.bosch.myspin.serversdk;

import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bosch.myspin.serversdk.utils.Logger;

/** OnTouchListener that checks if the keyboard should be displayed or hidden. */
public final class EditTextTouchListener implements View.OnTouchListener {

    public final KeyboardHandler keyboardHandler;
    public final Window window;

    /**
     * Constructs the Listener.
     * @param keyboardHandler the KeyboardHandler
     * @param window the Window, can be null, then this listener does nothing
     */
    public EditTextTouchListener(KeyboardHandler keyboardHandler, Window window) {
        this.keyboardHandler = keyboardHandler;
        this.window = window;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed. The listener registered for the view is not
        // called in this case.
        if (window == null) {
            Logger.logDebug(KeyboardHandler.logComponent,
                    "KeyboardHandler/checkChildForEditText, onTouch, keyboard has been already dismissed from the activity, touch event will not be further processed.");
            return false;
        }

        // Focus is requested on every action, but the keyboard is shown only on ACTION_UP over an
        // EditText.
        if (v.isFocusableInTouchMode()) {
            v.requestFocus();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v instanceof EditText) {
                    keyboardHandler.editText = (EditText) v;
                    Logger.logDebug(KeyboardHandler.logComponent, "KeyboardHandler/show keyboard on touch");
                    keyboardHandler.showKeyboard();
                }
            }
        } else {
            // Touching a view that cannot take focus in touch mode hides the keyboard.
            keyboardHandler.hideKeyboard();
        }

        // move the cursor of the current EditText to the touched position
        if (keyboardHandler.editText != null && keyboardHandler.editText.getLayout() != null) {
            // Holds the character offset nearest the touch point.
            int lineIndex = keyboardHandler.editText.getOffsetForPosition(event.getX(), event.getY());
            // If the character before the offset is U+202A, the offset moves 3 forward, but not past
            // the text length. Example:
            // offset 5 with U+202A at index 4 becomes 8. Only offsets above 0 and below the text
            // length are checked.
            boolean isRomajiSign = (lineIndex < keyboardHandler.editText.getText().length()) && (lineIndex > 0) && (keyboardHandler.editText.getText().toString().charAt(lineIndex - 1) == '\u202a');
            if (isRomajiSign) {
                lineIndex = Math.min(lineIndex + 3, keyboardHandler.editText.getText().length());
            }
            if (keyboardHandler.cursorAdjuster != null) {
                // The adjuster is reset before the selection moves.
                keyboardHandler.cursorAdjuster.reset();
            }

            keyboardHandler.editText.setSelection(lineIndex);
        }

        // forward the touch to a listener registered for this view
        View.OnTouchListener touchListener = (View.OnTouchListener) ListenerRegistry.getInstance().viewListeners.get(v);
        if (touchListener != null) {
            touchListener.onTouch(v, event);
        }
        // Always consumes the touch once a window is present, whatever the forwarded listener
        // returned.
        return true;
    }
}
