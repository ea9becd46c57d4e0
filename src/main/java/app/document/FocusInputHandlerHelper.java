package app.document;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

/**
 * Helper class for {@link MySpinFocusControlEvent} handling. This class implements focus control
 * handling for touch-only applications, enables focus mode if needed, searches for next focus and
 * dispatches key events.
 */
public abstract class FocusInputHandlerHelper {

    /**
     * Time of the last synthesized release, in the control event's time base. -1 means no click
     * has happened yet, so the first click is delayed only if its event time is below 49.
     */
    private static long lastClickTime = -1;
    /**
     * Bound to the main looper, so the press and release split from a click always run on the UI
     * thread, whichever thread the click arrived on.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Handler method for EditText focus events.
     * Using X and Y rotaries for moving the cursor left and right, and ENTER button is ignored for
     * EditTexts.
     *
     * @param controlEvent
     *                      Control event data.
     * @param activityWindow
     *                      Activity's window object.
     * @param currentFocusedView
     *                      Current focused view of the application.
     * @return
     *          'TRUE' if handled internally, 'FALSE' if dispatched to the application.
     */
    private static boolean handleEditTextEvent(MySpinFocusControlEvent controlEvent, Window activityWindow, EditText currentFocusedView) {
        // Only codes 1000 to 1003 move the caret. Every other code, DPAD keys included, is
        // reported as handled, so it is neither dispatched nor used for a focus search.
        switch (controlEvent.getKeyCode()) {
            // mySPIN backward keys
            case 1000:
            case 1002:
                final int selectionStart = currentFocusedView.getSelectionStart();
                // At position 0 nothing lies to the left. Returning false hands the unchanged
                // backward code to the focus search, which moves focus backward out of the field.
                if (selectionStart > 0) {
                    // The rewrite stays on the caller's event. If the decor view does not consume
                    // the key, the focus search then moves focus left instead of backward.
                    controlEvent.setKeyCode(KeyEvent.KEYCODE_DPAD_LEFT);
                } else {
                    return false;
                }
                break;
            // mySPIN forward keys
            case 1001:
            case 1003:
                final int selectionEnd = currentFocusedView.getSelectionStart();
                final int textLength = currentFocusedView.getText().length();

                // At the end of the text, the unchanged forward code goes to the focus search,
                // which moves focus forward out of the field.
                if (selectionEnd < textLength) {
                    controlEvent.setKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT);
                } else {
                    return false;
                }
                break;
            default:
                return true;
        }

        // Down time and repeat count are 0. The control action becomes the KeyEvent action, so
        // press 0 and release 1 map to ACTION_DOWN and ACTION_UP. The decor view's result decides
        // whether a focus search follows.
        KeyEvent appKeyEvent = new KeyEvent(0, controlEvent.getEventTime(), controlEvent.getAction(), controlEvent.getKeyCode(), 0);
        return dispatchToDecorView(appKeyEvent, activityWindow);
    }

    /**
     * Handler method for GridView focus events.
     * Using X and Y rotaries for moving the up and down, and ENTER button is ignored for
     * GridViews.
     *
     * @param controlEvent
     *                      Control event data.
     * @param activityWindow
     *                      Activity's window object.
     * @param gridView
     *                      Current focused view of the application.
     * @return
     *          'TRUE' if handled internally, 'FALSE' if dispatched to the application.
     */
    private static boolean handleGridViewEvent(MySpinFocusControlEvent controlEvent, Window activityWindow, GridView gridView) {
        // A release is never handled here, and the focus search also ignores releases, so only the
        // press moves the selection.
        if (controlEvent.getAction() == 1) {
            // Only ACTION_PRESS
            return false;
        }

        if (controlEvent.getAction() == 0) {
            // The position may be -1 when nothing is selected. A backward key then leaves the grid
            // and a forward key selects item 0. With an empty grid (count 0), both directions
            // leave it.
            final int selectedPosition = gridView.getSelectedItemPosition();
            final int count = gridView.getCount();

            Log.d("mySPIN:FocusControl","Selected position: "+ selectedPosition + ", count: " + count);

            // DPAD and knob codes both step one item in adapter order, so left/up and right/down
            // move the same way, not by row or column.
            switch (controlEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                // mySPIN backward keys
                case 1000:
                case 1002:
                    if (selectedPosition > 0) {
                        gridView.setSelection(selectedPosition - 1);

                        // return true - event is handled internally
                        return true;
                    } else {
                        // At the first item the code is rewritten on the caller's event, so the
                        // following focus search looks upward out of the grid instead of backward.
                        controlEvent.setKeyCode(KeyEvent.KEYCODE_DPAD_UP);
                        // return false - event is not handled internally
                        return false;
                    }
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                // mySPIN forward keys
                case 1001:
                case 1003:
                    if (selectedPosition < count - 1) {
                        gridView.setSelection(selectedPosition + 1);

                        // return true - event is handled internally
                        return true;
                    } else {
                        // Likewise, at the last item the search looks downward out of the grid.
                        controlEvent.setKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
                        // return false - event is not handled internally
                        return false;
                    }
                // Any other code on a press is consumed and never reaches the app.
                default:
                    // return true if event is handled internally, false if not
                    return true;
            }
        }
        // event is not handled internally
        return false;
    }

    /**
     * Handler method for ListView focus events.
     * Using X and Y rotaries for moving the list up and down, and ENTER button is ignored for
     * ListViews.
     *
     * @param controlEvent
     *                      Control event data.
     * @param activityWindow
     *                      Activity's window object.
     * @param listView
     *                      Current focused view of the application.
     * @return
     *          'TRUE' if handled internally, 'FALSE' if dispatched to the application.
     */
    private static boolean handleListViewEvent(MySpinFocusControlEvent controlEvent, Window activityWindow, ListView listView) {
        // Backward and forward knob codes become DPAD up and down for the list's own key handling;
        // other codes are consumed. The rewrite stays on the event, so an unconsumed key leads to
        // a vertical focus search.
        switch (controlEvent.getKeyCode()) {
            // mySPIN backward keys
            case 1000:
            case 1002:
                controlEvent.setKeyCode(KeyEvent.KEYCODE_DPAD_UP);
                break;
            // mySPIN forward keys
            case 1001:
            case 1003:
                controlEvent.setKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            default:
                return true;
        }

        KeyEvent appKeyEvent = new KeyEvent(0, controlEvent.getEventTime(), controlEvent.getAction(), controlEvent.getKeyCode(), 0);
        return dispatchToDecorView(appKeyEvent, activityWindow);
    }

    /**
     * Handler method for {@link android.widget.ScrollView} focus events.
     * Using X and Y rotaries for scrolling the content up and down, and ENTER button is ignored
     * for {@link android.widget.ScrollView}s.
     *
     * @param controlEvent
     *                          Control event data.
     * @param activityWindow
     *                          Activity's window object.
     * @param scrollView
     *                          Current focused view ({@link android.widget.ScrollView}) of the application.
     * @return
     *          'TRUE' if handled internally, 'FALSE' if dispatched to the application.
     */
    private static boolean handleScrollViewEvent(MySpinFocusControlEvent controlEvent, Window activityWindow, ScrollView scrollView) {
        // Same mapping as for lists: knob codes scroll via DPAD up and down, and other codes are
        // consumed without reaching the scroll view.
        switch (controlEvent.getKeyCode()) {
            // mySPIN backward keys
            case 1000:
            case 1002:
                controlEvent.setKeyCode(KeyEvent.KEYCODE_DPAD_UP);
                break;
            // mySPIN forward keys
            case 1001:
            case 1003:
                controlEvent.setKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            default:
                return true;
        }

        KeyEvent appKeyEvent = new KeyEvent(0, controlEvent.getEventTime(), controlEvent.getAction(), controlEvent.getKeyCode(), 0);
        return dispatchToDecorView(appKeyEvent, activityWindow);
    }

    /**
     * Dispatch the given {@link KeyEvent} to the decor view's {@code dispatchKeyEvent} method of
     * the given {@link Window}.
     *
     * @param keyEvent
     *                          {@link KeyEvent} to be dispatched.
     * @param activityWindow
     *                          Activity's {@link Window} object.
     * @return
     *          see {@link View#dispatchKeyEvent(KeyEvent)}
     */
    private static boolean dispatchToDecorView(KeyEvent keyEvent, Window activityWindow) {
        // The decor view routes the key through the normal hierarchy to the focused view. Its
        // return value, false when nobody consumed the key, decides whether focus moves next.
        return activityWindow.getDecorView().dispatchKeyEvent(keyEvent);
    }

    /**
     * Dispatch event to the focused view in the activity with a {@link KeyEvent}. Event dispatching
     * depends on the current focused view. If there is no currently focused view, dispatching is
     * available with the next focusable view after calling {@link #findNextFocus(MySpinFocusControlEvent, Window)}
     *
     * @param controlEvent
     *                          The original {@link MySpinFocusControlEvent}, what the application received previously.
     * @param activityWindow
     *                          Current activity's window object.
     * @param focusedView
     *                          Currently focused view of the activity.
     * @return
     *                          see {@link View#dispatchKeyEvent(KeyEvent)}
     */
    private static boolean dispatchKnobAnd2WayArrow(MySpinFocusControlEvent controlEvent, Window activityWindow, View focusedView) {
        // No focus, or a focused view of any other type, yields false, which leaves the move to
        // the focus search.
        if (focusedView != null) {
            if (focusedView instanceof EditText) {
                Log.d("mySPIN:FocusControl","FocusInputHandlerHelper/dispatchKnobAnd2WayArrow, Dispatching for EditText");
                EditText currentFocusedView = (EditText) focusedView;
                return handleEditTextEvent(controlEvent, activityWindow, currentFocusedView);
            } else if (focusedView instanceof ListView) {
                Log.d("mySPIN:FocusControl","FocusInputHandlerHelper/dispatchKnobAnd2WayArrow, Dispatching for ListView");
                ListView currentFocusedView = (ListView) focusedView;
                return handleListViewEvent(controlEvent, activityWindow, currentFocusedView);
            } else if (focusedView instanceof GridView) {
                Log.d("mySPIN:FocusControl","FocusInputHandlerHelper/dispatchKnobAnd2WayArrow, Dispatching for GridView");
                GridView currentFocusedView = (GridView) focusedView;
                return handleGridViewEvent(controlEvent, activityWindow, currentFocusedView);
            } else if (focusedView instanceof ScrollView) {
                Log.d("mySPIN:FocusControl","FocusInputHandlerHelper/dispatchKnobAnd2WayArrow, Dispatching for ScrollView");
                ScrollView currentFocusedView = (ScrollView) focusedView;
                return handleScrollViewEvent(controlEvent, activityWindow, currentFocusedView);
            } else {
                // return false if can not dispatch to view
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Global dispatch of the key event to view.
     * Known key codes from mySPIN Basic Interaction Service are dispatched to views specially.
     * Other keys are routed to decor view.
     *
     * @param controlEvent
     *                          Control event to handle.
     * @param activityWindow
     *                          Current window of the activity.
     * @return
     *          See {@link View#dispatchKeyEvent(KeyEvent)}
     *
     */
    private static boolean dispatchFocusedKey(MySpinFocusControlEvent controlEvent, Window activityWindow) {

        // DPAD_UP to DPAD_RIGHT is a contiguous range of up, down, left and right, so the second
        // test catches exactly the four arrows. Both branches go to per-view handling of the
        // current focus.
        if (controlEvent.getKeyCode() >= 1000) {
            // mySPIN knob and 2-way arrow key codes
            return dispatchKnobAnd2WayArrow(controlEvent, activityWindow, activityWindow.getCurrentFocus());
        } else if (controlEvent.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP && controlEvent.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            // This is event which handled as KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT
            return dispatchKnobAnd2WayArrow(controlEvent, activityWindow, activityWindow.getCurrentFocus());
        } else {
            // Every other key, such as Enter, goes straight to the decor view whatever is focused.
            KeyEvent appKeyEvent = new KeyEvent(0, controlEvent.getEventTime(), controlEvent.getAction(), controlEvent.getKeyCode(), 0);
            return dispatchToDecorView(appKeyEvent, activityWindow);
        }
    }

    /**
     * Enables focus mode to the current window if needed. For touch-only apps, the framework does
     * not handles events for the view hierarchy while window does not have focus, so if there is no
     * focused view we have to request focus first for the current window.
     */
    public static void enableFocusMode(Window activityWindow) {
        // Nothing changes outside touch mode. The second argument false asks the window to leave
        // touch mode. Any exception is only logged, and event handling continues either way.
        if (activityWindow.getDecorView().isInTouchMode()) {
            Log.d("mySPIN:FocusControl", "FocusInputHandlerHelper/enableFocusMode, enable focus");
            try {
                activityWindow.setLocalFocus(true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Search for next focusable view by the {@link FocusFinder} for current event, starting from
     * the currently focused view of the window, and requests focus for it.
     *
     * @param controlEvent
     *                          The original {@link MySpinFocusControlEvent}, what the application received previously.
     * @param activityWindow
     *                          Current window of the application activity.
     * @return
     *          'TRUE' if the next focusable view request successful, 'FALSE' if not.
     */
    private static boolean findNextFocus(MySpinFocusControlEvent controlEvent, Window activityWindow) {
        // Releases never search, so one press/release pair moves focus at most once.
        if (controlEvent.getAction() == 1) {
            // Only ACTION_PRESS
            return false;
        }
        if (controlEvent.getAction() == 0) {
            Log.d("mySPIN:FocusControl", "FocusInputHandlerHelper/findNextFocus, Searching for next focusable element");
            // -1 marks an unmapped code. All View.FOCUS_* constants are positive, so the check
            // below skips the search for any code not listed.
            int focusDirection = -1;
            switch (controlEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    focusDirection = View.FOCUS_DOWN;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    focusDirection = View.FOCUS_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    focusDirection = View.FOCUS_LEFT;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    focusDirection = View.FOCUS_RIGHT;
                    break;
                // mySPIN backward keys
                case 1000:
                case 1002:
                    focusDirection = View.FOCUS_BACKWARD;
                    break;
                // mySPIN forward keys
                case 1001:
                case 1003:
                    focusDirection = View.FOCUS_FORWARD;
                    break;
            }

            if (focusDirection > 0) {
                // Starting to search for next focusable element from the root decor view.
                FocusFinder focusFinder = FocusFinder.getInstance();
                // The search starts at the root of the decor view, from the current focus, which
                // is null when nothing has focus yet.
                View nextFocusedView = focusFinder.findNextFocus((ViewGroup) activityWindow.getDecorView().getRootView(), activityWindow.getCurrentFocus(), focusDirection);
                if (nextFocusedView != null) {
                    Log.d("mySPIN:FocusControl", "FocusInputHandlerHelper/findNextFocus, Request focus for next focusable view " + nextFocusedView);
                    // The result says whether the target accepted focus; handleFocusControlEvent
                    // ignores it.
                    return nextFocusedView.requestFocus();
                }
            }
        }
        return false;
    }

    /**
     * Handles only 'ACTION_CLICK' event and dispatches it as a press event followed by a release
     * event 200 ms later. A click arriving less than 50 ms after the previous release is delayed
     * by 50 ms.
     *
     * @param controlEvent
     *          The original {@link MySpinFocusControlEvent}, what the application received previously.
     * @param activityWindow
     *          Current activity's window object.
     * @return
     *          'TRUE' if 'ACTION_CLICK' event has been handled.
     */
    private static synchronized boolean handleClickEvent(final MySpinFocusControlEvent controlEvent, final Window activityWindow) {
        // 1011: ACTION_CLICK
        if (controlEvent.getAction() == 1011) {
            Log.d("mySPIN:FocusControl", "FocusInputHandlerHelper/handleClickEvent, Dispatching ACTION_CLICK event as ACTION_PRESS and ACTION_RELEASE");
            long delay = 0, pressEventTime = controlEvent.getEventTime(), releaseEventTime;
            // Example: previous release at 1000 and a click at 1020. The press is stamped 1050 and
            // posted after 50 ms, the release is stamped 1250 and posted after 250 ms, and
            // lastClickTime becomes 1250. The delay is always 50, not the remaining gap.
            if (pressEventTime - lastClickTime < 50) {
                pressEventTime = lastClickTime + 50;
                delay = 50;
            }
            releaseEventTime = pressEventTime + 200;

            // Actions 0 and 1 are press and release. Re-entering handleFocusControlEvent does not
            // treat them as a click again, so there is no loop.
            final MySpinFocusControlEvent pressEvent = new MySpinFocusControlEvent(0,
                    controlEvent.getKeyCode(),
                    pressEventTime);
            final MySpinFocusControlEvent releaseEvent = new MySpinFocusControlEvent(1,
                    controlEvent.getKeyCode(),
                    releaseEventTime);

            // Set under the class lock before posting, so the next click's stamps are measured
            // from this release.
            lastClickTime = releaseEventTime;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleFocusControlEvent(pressEvent, activityWindow);
                }
            }, delay);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleFocusControlEvent(releaseEvent, activityWindow);
                }
            }, 200 + delay);

            // True stops handleFocusControlEvent from also dispatching the raw click.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the focus control event. Event handling includes enabling focus mode for {@code activityWindow}
     * for touch mode apps. After enabling focus mode the method searches for next focusable element
     * view. If current focused view is not null and is a {@link EditText}, {@link ListView} or
     * {@link GridView}, the event will be handled in a custom way (for this views, right rotary/
     * forward button means 'down' and left/backward means 'up'. Enter key is ignored.
     *
     * @param controlEvent
     *                          The original {@link MySpinFocusControlEvent}, what the application received previously.
     * @param activityWindow
     *                          Current activity's window object.
     */
    public static void handleFocusControlEvent(MySpinFocusControlEvent controlEvent, Window activityWindow) {
        Log.d("mySPIN:FocusControl", "FocusInputHandlerHelper/handleFocusControlEvent: " + controlEvent);

        // handling click events separately.
        if (handleClickEvent(controlEvent, activityWindow)) {
            return;
        } else {
            // Enable focus (if view is in touch mode). The next focused view will be search in that
            // context, that the view hierarchy has a focused element.
            enableFocusMode(activityWindow);

            // Dispatch may rewrite the event's key code, and the focus search below then uses the
            // rewritten code. The search runs only when dispatch returns false.
            if (dispatchFocusedKey(controlEvent, activityWindow)) {
                return;
            } else {
                // View search will be handled with this possibility.
                findNextFocus(controlEvent, activityWindow);
            }
        }
    }

}
