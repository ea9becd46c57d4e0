package focus;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bosch.myspin.keyboardlib.uielements.c_2;

import keyboard.model.KeyboardModel;

/**
 * The no-op {@link FocusController}, which is used in case no controlling device is connected.
 */
class NoOpFocusController extends FocusController {

    /**
     * Constructor to create the controller with the specified model
     * @param model to use
     */
    NoOpFocusController(KeyboardModel model) {
        super(model);
    }

    /**
     * All callbacks are empty, so this controller never changes focus or button state.
     */
    @Override
    public void onAttach() {
        // Nothing to do
    }

    @Override
    public void onReset() {
        // Nothing to do
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Nothing to do
    }

    @Override
    public void onButtonSelected(c_2 keyInfo) {
        // Nothing to do
    }

    /**
     * Returns false so every key event is left for the caller.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Nothing to do
        return false;
    }

    @Override
    public void onDetach() {
        // Nothing to do
    }
}
