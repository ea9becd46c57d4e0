package focus;

import android.view.KeyEvent;

import com.bosch.myspin.keyboardlib.uielements.c_2;
import com.bosch.myspin.serversdk.uielements.keyboardinterface.KeyboardRegister;

import keyboard.logging.KeyboardLog;
import keyboard.model.KeyboardModel;

/**
 * {@link PredictionFocusController} may be used alternatively to
 * {@link ButtonFocusController} and allows to scroll the candidates bar and flyin panel
 * when they are present.
 */
class PredictionFocusController extends FocusController {
    /**
     * Creates instance of {@link PredictionFocusController}
     * @param model instance of {@link KeyboardModel}
     */
    PredictionFocusController(KeyboardModel model) {
        super(model);
    }

    /**
     * handling arrow right key when the first or second level buttons are under navigation
     */
    private boolean handleNextKey() {
        return focusNextButton();
    }

    /**
     * selects previous button on the same level when the first or second level buttons are under navigation
     * @return true
     */
    private boolean focusPreviousButton() {
        // Wraps around: with 5 buttons, moving back from index 0 focuses index 4.
        int index = buttonIndex - 1;
        setFocusedIndex(index < 0 ? model.getButtons().size() - 1 : index);
        return true;
    }

    /**
     * selects next candidate button
     */
    private boolean moveDownPrediction() {
        // The value getRowEnd gives for the focused prediction is used as its row; this is the row
        // below it. The last entry of getPredictionColumnsPerRow is not a prediction row: reaching
        // it pages forward instead.
        int row = model.getRowEnd(predictionIndex) + 1;
        int start, end;

        if (row < model.getPredictionColumnsPerRow().length) {
            if (row < model.getPredictionColumnsPerRow().length - 1) {
                if (model.getPredictionColumnsPerRow()[row] > 0) { // don't focus button if row empty
                    start = 0;
                    // Start is the flat index of the row's first prediction, the sum of all
                    // earlier rows. With rows {3, 2, 4} and row 1, start is 3 and end is 4.
                    for (int i = 0; i < row; ++i) {
                        start += model.getPredictionColumnsPerRow()[i];
                    }
                    end = start + model.getPredictionColumnsPerRow()[row] - 1;

                    setFocusedIndex(columnIndex(predictionIndex, start, end));
                }
            } else {

                // Pages forward only when a further page exists; on the last page the focus stays.
                if (model.getPredictionsPage() + 1 < model.getPredictionsSize()) {

                    // getRowStart's value is kept as the column to land on after paging.
                    int column = model.getRowStart(predictionIndex);

                    c_2 downArrowKey = model.findButton("*down");
                    if (downArrowKey != null) {
                        // The "*down" state is set before focusing, so the new index applies to
                        // the prediction buttons the model holds after that call. The min picks
                        // the last button of a shorter first row: column 3 with a 2-wide first row
                        // gives index 1.
                        model.setButtonState(downArrowKey, false);
                        // focus the same column in the first row of the next page
                        setFocusedIndex(Math.min(column, model.getPredictionColumnsPerRow()[0] - 1));
                    }

                } // else we are staying where we are
            }
        } // else we are staying where we are
        return true;
    }

    /**
     * Moves focus one prediction back in flat order, crossing row ends. Before the first
     * prediction it pages back through "*up" when the page is above 0, landing on the last
     * prediction of the previous page.
     */
    private boolean focusPreviousPrediction() {
        int previousIndex = predictionIndex - 1;

        if (previousIndex >= 0) {
            setFocusedIndex(previousIndex);
        } else {
            if (model.getPredictionsPage() > 0) {
                c_2 upArrowKey = model.findButton("*up");
                if (upArrowKey != null) {
                    model.setButtonState(upArrowKey, false);
                    int start = 0;
                    // Summing all rows but the last two gives the start of the second-to-last row,
                    // the last prediction row. With rows {3, 3, 2}: start 3, and the focus goes to
                    // 3 + 3 - 1 = 5.
                    for (int i = 0; i < model.getPredictionColumnsPerRow().length - 2; ++i) {
                        start += model.getPredictionColumnsPerRow()[i];
                    }
                    // focus last prediction in the previous row
                    setFocusedIndex(start + model.getPredictionColumnsPerRow()[model.getPredictionColumnsPerRow().length
                        - 2] - 1);
                }
            } // else we are already on the first prediction button and don't need to page / change page
        }
        return true;
    }

    /**
     * Moves focus one prediction forward. Only on the last column of the last prediction row
     * (length - 2) of a page with a successor does it page forward through "*down" and focus index
     * 0.
     */
    private boolean focusNextPrediction() {
        if (model.getPredictionsPage() < model.getPredictionsSize() - 1) {
            int column = model.getRowStart(predictionIndex);
            int row = model.getRowEnd(predictionIndex);

            if (row == model.getPredictionColumnsPerRow().length - 2 &&
                column == model.getPredictionColumnsPerRow()[row] - 1) {
                c_2 downArrowKey = model.findButton("*down");

                if (downArrowKey != null) {
                    model.setButtonState(downArrowKey, false);

                    setFocusedIndex(0);
                }

            } else {
                setFocusedIndex(predictionIndex + 1);
            }
        } else {
            // On the last page the index stops at the last prediction button instead of paging:
            // with 6 buttons, index 5 stays 5.
            setFocusedIndex(Math.min(predictionIndex + 1, model.getPredictionButtons().size() - 1));
        }
        return true;
    }

    /**
     * selects previous candidate button
     */
    private boolean moveUpPrediction() {
        // Row above the focused prediction; a negative value means it is in the first row and
        // paging back is tried.
        int row = model.getRowEnd(predictionIndex) - 1;
        int start, end;

        if (row >= 0) {
            start = 0;
            for (int i = 0; i < row; ++i) {
                start += model.getPredictionColumnsPerRow()[i];
            }
            end = start + model.getPredictionColumnsPerRow()[row] - 1;

            setFocusedIndex(columnIndex(predictionIndex, start, end));
        } else {
            if (model.getPredictionsPage() > 0) {
                // Pages back through the "*up" button, only when the page is above 0.
                c_2 downArrowKey = model.findButton("*up");
                if (downArrowKey != null) {
                    int column = model.getRowStart(predictionIndex);
                    model.setButtonState(downArrowKey, false);
                    // Lands in the last prediction row (length - 2) of the previous page, keeping
                    // the column. With rows {3, 3, 2} and column 1, start2 is 3 and the index is 3
                    // + min(1, 2) = 4.
                    int start2 = 0;
                    for (int i = 0; i < model.getPredictionColumnsPerRow().length - 2; ++i) {
                        start2 += model.getPredictionColumnsPerRow()[i];
                    }
                    
                    // focus the same column in the last prediction row of the previous page
                    setFocusedIndex(start2 + Math.min(column,
                            model.getPredictionColumnsPerRow()[model.getPredictionColumnsPerRow().length - 2] - 1));
                }
            }
        }

        return true;
    }

    /**
     * selects next button on the same level when the first or second level buttons are under navigation
     */
    private boolean focusNextButton() {
        // Wraps forward: with 5 buttons, index 4 moves to 0. At least one button is needed for the
        // modulo.
        setFocusedIndex((buttonIndex + 1) % model.getButtons().size());
        return true;
    }

    /**
     * moves one level up in the first or second level button navigation
     */
    private boolean moveUpRow() {
        // Row above the focused button. From row 0 this is -1 and nothing changes; from row 1 it
        // is 0 and handled separately below.
        int row = model.getRowEnd(buttonIndex) - 1;

        int start, end;
        // Moving into the first row: with the model not enabled focus goes to button 0; otherwise
        // columnIndex gets the first flyin button's index as start and 0 as end.
        if (row == 0) {
            if (! model.isEnabled()) {
                setFocusedIndex(0);
            } else {
                int previousIndex = model.getButtons().indexOf(model.getFlyinButtons().get(0));

                start = previousIndex;
                end = 0;

                setFocusedIndex(columnIndex(buttonIndex, start, end));
            }

        } else if (row > 0) {
            start = 0;
            // Start is the flat index of the row's first button; with columns {10, 10, 9} and row
            // 2, start is 20 and end is 28.
            for (int i = 0; i < row; ++i) {
                start += model.getColumnsPerRow()[i];
            }
            end = start + model.getColumnsPerRow()[row] - 1;

            setFocusedIndex(columnIndex(buttonIndex, start, end));
        }
        return true;
    }

    /**
     * Sets buttonIndex directly instead of through setFocusedIndex, so no other button's focus
     * flag is cleared and model.reset is left to the caller. Needs at least one flyin button.
     */
    private void focusFlyinButton() {
        model.getFlyinButtons().get(0).v(true);
        buttonIndex = model.getButtons().indexOf(model.getFlyinButtons().get(0));
    }

    /**
     * moves one level down in the first or second level button navigation
     */
    private boolean moveDownRow() {
        int row = model.getRowEnd(buttonIndex) + 1;
        // On the bottom row there is no row below and focus stays.
        if (row < model.getColumnsPerRow().length) {
            int start = 0;
            for (int i = 0; i < row; ++i) {
                start += model.getColumnsPerRow()[i];
            }
            int end = start + model.getColumnsPerRow()[row] - 1;
            
            setFocusedIndex(columnIndex(buttonIndex, start, end));
        }
        return true;
    }

    private boolean handleUpKey() {
        return moveUpRow();
    }

    private boolean handleDownKey() {
        return moveDownRow();
    }

    private boolean handlePreviousKey() {
        return focusPreviousButton();
    }

    /**
     * Called when a key was released to handle the key release
     * if flyin buttons are visible.
     * @param keyCode The key code.
     * @param event The key event.
     * @return <code>true</code> if the event was handled by this method.
     */
    boolean onKeyUpFlyin(int keyCode, KeyEvent event) {
        KeyboardLog.logDebug2("CommonKeySetPredictionFocusController/onKeyUpFlyin, handled " + event);
        // Movement happens at key up; the matching key down only handles ENTER and center.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return handleUpKey();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return handleDownKey();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handlePreviousKey();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            // custom key codes for "next"
            case 1001:
            case 1003:
                return handleNextKey();
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // activeButton was captured at key down by onKeyEvent; if it is null the key is
                // reported unhandled.
                c_2 activeButton = this.activeButton;
                if (activeButton != null) {
                    activeButton.u(false);

                    model.setButtonState(activeButton, false);

                    // After "*expand" focus is left as is; otherwise it goes to button 1 when the
                    // model is not enabled, or to buttonIndex clamped to the current list, e.g. 7
                    // with 5 buttons gives 4.
                    if (! activeButton.j().equals("*expand")) {

                        if (!model.isEnabled()) {
                            setFocusedIndex(1);
                        } else {
                            setFocusedIndex(Math.min(buttonIndex, model.getButtons().size() - 1));
                        }
                    }

                    model.reset();
                    return true;
                }
                return false;
            // custom key codes for "previous"
            case 1000:
            case 1002:
                return handlePreviousKey();
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
                // ESCAPE, BACK and DEL all request hiding the keyboard at key up.
                KeyboardRegister.getInstance().onHideRequest();
                return true;
            case KeyEvent.KEYCODE_TAB:
                //selects next key on TAB or previous key on TAB with shift
                if (event.isShiftPressed()) {
                    return focusPreviousButton();
                } else {
                    return handleNextKey();
                }
            default:
                // none of the above keys handled
                return false;
        }
    }

    boolean onKeyUpPrediction(int keyCode, KeyEvent event) {
        KeyboardLog.logDebug2("CommonKeySetPredictionFocusController/onKeyUpPrediction, handled " + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return moveUpPrediction();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return moveDownPrediction();
            case KeyEvent.KEYCODE_DPAD_LEFT:
            // custom key codes for "previous"
            case 1000:
            case 1002:
                return focusPreviousPrediction();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            // custom key codes for "next"
            case 1001:
            case 1003:
                return focusNextPrediction();
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                c_2 activeButton = this.activeButton;
                if (activeButton != null) {
                    activeButton.u(false);

                    model.setButtonState(activeButton, false);

                    if (!model.isEnabled()) {
                        setFocusedIndex(1);
                    } else {
                        // Focus returns to the flyin buttons: the second one when the first is
                        // "*expand", else the first; the min keeps index 0 when there is only one
                        // flyin button.
                        int index = Math.min(
                                model.getFlyinButtons().get(0).j().equals("*expand") ?
                                        1 : 0,
                                model.getFlyinButtons().size() - 1);
                        // The flyin index is mapped to its position in getButtons before focusing.
                        setFocusedIndex(model.getButtons().indexOf(model.getFlyinButtons().get(index)));
                    }

                    model.reset();
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
                // Only BACK marked "*close" pressed at key down; ESCAPE and DEL also release it
                // here, and the key counts as handled even without a close button.
                c_2 closeButton = model.findButton("*close");
                if (closeButton != null) {
                    closeButton.u(false);
                    model.setButtonState(closeButton, false);
                }
                model.reset();
                return true;
            case KeyEvent.KEYCODE_TAB:
                //selects next key on TAB or previous key on TAB with shift
                if (event.isShiftPressed()) {
                    return focusPreviousPrediction();
                } else {
                    return focusNextPrediction();
                }
            default:
                // none of the above keys handled
                return false;
        }
    }

    /**
     * Moves the selection to the given button, or to the flyin buttons while predictions are shown.
     */
    @Override
    public void onButtonSelected(c_2 keyInfo) {
        // While predicting, the tapped button is not selected itself: "*close" selects the first
        // flyin button, "*up" and "*down" leave the selection, and any other the second flyin
        // button, or the first when it is the only one. Indexes come from getMainButtons here but
        // from getButtons otherwise.
        if (model.isPredicting()) {
            if (keyInfo.j().equals("*close")) {
                selectIndex(model.getMainButtons().indexOf(model.getFlyinButtons().get(0)));
            } else if (!keyInfo.j().equals("*up") && !keyInfo.j().equals("*down")) {
                if (model.getFlyinButtons().size() == 1) {
                    selectIndex(model.getMainButtons().indexOf(model.getFlyinButtons().get(0)));
                } else {
                    selectIndex(model.getMainButtons().indexOf(model.getFlyinButtons().get(1)));
                }
            }
        } else {
            selectIndex(model.getButtons().indexOf(keyInfo));
        }
    }

    /**
     * Resets the focus to the first button for the focus set to initial value.
     */
    @Override
    public void resetFocus() {
        // -1 marks no focus; onKeyEvent then uses the next key up only to pick a focus.
        buttonIndex = -1;
        savedButtonIndex = -1;
        lastFlyinIndex = -1;
        if (model.getFlyinButtons().size() > 0) {
            // remove focus on the flyin first key
            model.getFlyinButtons().get(0).v(false);
        }
        // While shifted no button is focused, so the next key up falls back to the last button
        // when enabled, or button 1.
        if (! model.isShifted()) {
            setFocusedIndex(0);
        }
    }

    @Override
    public void resetPredictionFocus() {
        // -1 makes the next key up while predicting focus prediction 0 instead of acting.
        predictionIndex = -1;
        focusFlyinButton();
        model.reset();
    }

    /**
     * Handles a key event of the connected input device by moving the focus or actuating the
     * focused button.
     * @param event The event instance
     * @return <code>true</code> if the method handled the event, otherwise <code>false</code>.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = false;
        boolean focusSet = false;
        int keyCode = event.getKeyCode();

        // A key up that finds nothing focused only sets the focus and is consumed, not passed to
        // the handlers. A key down with nothing focused returns false.
        if (model.isPredicting()) {
            if (predictionIndex >= 0) {
                // Focus is set
                focusSet = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // No prediction is focused yet, any keyup focuses the first one
                int index = 0;
                setFocusedIndex(index);
                handled = true;
            }
        } else {
            if (buttonIndex >= 0) {
                focusSet = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // The saved index is used only if it still fits the current button list; otherwise
                // the last button is chosen when enabled, else button 1.
                if (savedButtonIndex >= 0 && savedButtonIndex < model.getButtons().size()) {
                    // Restore the previously focused index
                    setFocusedIndex(savedButtonIndex);
                } else if (model.isEnabled()) {
                    setFocusedIndex(model.getButtons().size() - 1);
                } else {
                    setFocusedIndex(1);
                }
                handled = true;
            } // fallback, no button is focused or keyup not detected
        }

        if (focusSet) {
            // Once ENTER goes down, enterReady is false and every other key is ignored until ENTER
            // comes up; ENTER itself always passes.
            if (enterReady || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // set activeButton at keydown, keep it until keyup is handled
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // other keys are ignored until ENTER is released
                        enterReady = false;
                    }
                    // Key down event
                    if (model.isPredicting()) {
                        if (predictionIndex > -1) {
                            // activeButton is fixed here at key down, and the key-up handlers act
                            // on this same button.
                            activeButton = model.getPredictionButtons().get(predictionIndex);
                        }
                        handled = onKeyDownPrediction(keyCode, event);
                    } else if (model.getButtons() != null && !model.getButtons().isEmpty()) {
                        if (buttonIndex > -1) {
                            activeButton = model.getButtons().get(buttonIndex);
                        }
                        // l() chooses between the flyin and main handlers, both here and at key
                        // up.
                        if (activeButton != null && activeButton.l()) {
                            handled = onKeyDownFlyin(keyCode, event);
                        } else {
                            handled = onKeyDown(keyCode, event);
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Key up event
                    if (model.isPredicting()) {
                        handled = onKeyUpPrediction(keyCode, event);
                    } else if (activeButton != null) {
                        if (activeButton.l()) {
                            handled = onKeyUpFlyin(keyCode, event);
                        } else {
                            handled = onKeyUp(keyCode, event);
                        }
                    }
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // ENTER released, other keys are handled again
                        enterReady = true;
                    }
                }
            } // else, do nothing / irrelevant keys.
        }
        return handled;
    }

    /**
     * index must be valid for the list chosen by isPredicting at call time, or List.get throws.
     * The old index is bound-checked because it may no longer fit the list.
     */
    void setFocusedIndex(int index) {
        if (model.isPredicting()) {
            if (predictionIndex > -1 && predictionIndex < model.getPredictionButtons().size()) {
                // Release previous focused if any
                model.getPredictionButtons().get(predictionIndex).v(false);
            }

            predictionIndex = index;
            model.getPredictionButtons().get(predictionIndex).v(true);
        } else {
            if (buttonIndex > -1 && buttonIndex < model.getButtons().size()) {
                // Release previous focused if any
                model.getButtons().get(buttonIndex).v(false);
            }

            buttonIndex = index;
            model.getButtons().get(buttonIndex).v(true);
        }
        model.reset();
    }

    /**
     * Called when a key was pressed to handle the key press for
     * keys on the first or second nav level of main keys.
     * @param keyCode The key code.
     * @param event The key event.
     * @return <code>true</code> if the event was handled by this method.
     */
    boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyboardLog.logDebug2("CommonKeySetPredictionFocusController/onKeyDown, handled " + event);
        switch (keyCode) {
            // ENTER or center down marks the button pressed and adds it to the model; onKeyUp
            // undoes both. Arrow keys do nothing on key down, since navigation runs at key up.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                c_2 activeButton = this.activeButton;
                if (activeButton != null) {
                    activeButton.u(true);
                    model.addButton(activeButton);
                    model.reset();
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            default:
                // none of the above keys handled
                return false;
        }
    }

    boolean onKeyDownFlyin(int keyCode, KeyEvent event) {
        KeyboardLog.logDebug2("CommonKeySetPredictionFocusController/onKeyDownFlyin, handled " + event);
        // Flyin buttons are only marked pressed; unlike onKeyDown nothing is added to the model.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                c_2 activeButton = this.activeButton;
                if (activeButton != null) {
                    activeButton.u(true);
                    model.reset();
                    return true;
                }
                return false;
            default:
                // none of the above keys handled
                return false;
        }
    }

    boolean onKeyDownPrediction(int keyCode, KeyEvent event) {
        KeyboardLog.logDebug2("CommonKeySetPredictionFocusController/onKeyDownPrediction, handled " + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                c_2 activeButton = this.activeButton;
                if (activeButton != null) {
                    activeButton.u(true);
                    model.reset();
                    return true;
                }
                return false;
            // BACK marks "*close" pressed; onKeyUpPrediction releases it. Handled even without a
            // close button.
            case KeyEvent.KEYCODE_BACK:
                c_2 closeButton = model.findButton("*close");
                if (closeButton != null) {
                    closeButton.u(true);
                }
                model.reset();
                return true;
            default:
                // none of the above keys handled
                return false;
        }
    }


    /**
     * Called when a key was released to handle the key release.
     * @param keyCode The key code.
     * @param event The key event.
     * @return <code>true</code> if the event was handled by this method.
     */
    boolean onKeyUp(int keyCode, KeyEvent event) {
        KeyboardLog.logDebug2("CommonKeySetPredictionFocusController/onKeyUp, handled " + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return moveUpRow();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return moveDownRow();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return focusPreviousButton();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            // custom key codes for "next"
            case 1001:
            case 1003:
                return focusNextButton();
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                c_2 activeButton = this.activeButton;
                if (activeButton != null) {
                    activeButton.u(false);
                    // Pairs with addButton in onKeyDown for the same activeButton.
                    model.removeButton(this.activeButton);
                    model.reset();
                    return true;
                }
                return false;
            // custom key codes for "previous"
            case 1000:
            case 1002:
                return focusPreviousButton();
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
                KeyboardRegister.getInstance().onHideRequest();
                return true;
            case KeyEvent.KEYCODE_TAB:
                //selects next key on TAB or previous key on TAB with shift
                if (event.isShiftPressed()) {
                    return focusPreviousButton();
                } else {
                    return focusNextButton();
                }
            default:
                // none of the above keys handled
                return false;
        }
    }
}
