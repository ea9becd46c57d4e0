package com.bosch.myspin.keyboardlib.uielements;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * An extended MySpinKeyboard which composes combined characters and
 * switches back to the auto-shift type after a character has been committed.
 */
public final class AutoCapitalizingKeyboard extends BaseKeyboard {
    /**
     * Looks up combining keys and builds or splits composed characters for both commit paths
     * below.
     */
    private final TextComposer textComposer =
            new TextComposer();

    /**
    * The constructor of the AutoCapitalizingKeyboard
    * @param context the application context
    * @param containerWidth the container width in pixel
    * @param containerHeight the container height in pixel
    * @param keyboardType the keyboard type
    * @param defaultKey the default key
    * @param displayMetrics the device display metrics
    */
    public AutoCapitalizingKeyboard(final Context context, final int containerWidth,
                                    final int containerHeight,
                                    final int keyboardType, Integer defaultKey,
                                    final DisplayMetrics displayMetrics) {
        super(context, containerWidth, containerHeight, keyboardType, defaultKey, displayMetrics);
    }

    @Override
    protected boolean commitComposedText(final String key, final int selStart,
                                         final int selEnd) {
        // Only the first character of the key is examined; an empty key throws here.
        char[] chars = key.toCharArray();
        if (textComposer.isCombiningKey(chars[0])
                && textComposer.hasCombinations(chars[0])) {
            final int cursorPos = editor.getCursorPosition();
            // At position 0 there is no preceding character to combine with, so the key is not
            // consumed and false is returned.
            if (cursorPos > 0) {
                final String beforeCursor = editor.getText();
                // The combined character is the one before selStart, so any selection is replaced
                // together with it.
                final char beforeCursorC = beforeCursor.charAt(selStart - 1);
                final String composedCharacter = textComposer.combine(beforeCursorC, chars[0]);
                editor.replaceText(composedCharacter, selStart - 1, selEnd);

                if (!editor.isCursorLocked()) {
                    // A one-char result replaces one char, so the cursor stays; a longer result
                    // moves it on by one, e.g. cursor 3 becomes 4.
                    final int newCursorPos = composedCharacter.length() > 1 ? cursorPos + 1 : cursorPos;
                    editor.setCursorPosition(newCursorPos);
                    revertToAutoShift();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean commitPreviousChar(final int selStart, final int selEnd) {
        // Acts only on a collapsed selection with a character before it; a range or position 0
        // returns false.
        if ((selEnd - selStart) == 0 && selEnd > 0) {
            String beforeCursor = editor.getText();
            char beforeCursorC = beforeCursor.charAt(selStart - 1);
            String composedCharacter = textComposer.decompose(beforeCursorC);
            editor.replaceText(composedCharacter, selStart - 1, selEnd);
            if (!editor.isCursorLocked()) {
                // An empty decomposition deletes the character, so the cursor steps back one, e.g.
                // 5 to 4; otherwise it stays at selEnd.
                final int newCursorPos = composedCharacter.isEmpty() ? selEnd - 1 : selEnd;
                revertToAutoShift();
                editor.setCursorPosition(newCursorPos);
            }
            return true;
        }
        return false;
    }

    private void revertToAutoShift() {
        // Only type 1002 reverts to 1001; every other type is kept.
        if (unusedRequestCodeP == 1002) {
            super.setType(1001);
        }
    }

    /**
     * Resets the AutoShift Keyboard to first Shift key Mode
     */
    @Override
    public void resetToShift() {
        // Goes through the override below, so handleAutoShiftKeyPress runs before the base reset.
        setType(1001);
        super.resetToShift();
    }

    @Override
    protected boolean handleCandidate(KeyInfo candidate, int selStart, int selEnd) {
        // Candidates are never consumed by this keyboard.
        return false;
    }

    @Override
    public void setType(int type) {
        // Type 1003 is kept only when it is already current, otherwise it becomes 1001 without the
        // auto-shift handling; other types pass through.
        if (unusedRequestCodeP == type || type != 1003) {
            if (type == 1001) {
                handleAutoShiftKeyPress();
            }
            super.setType(type);
        } else {
            super.setType(1001);
        }
    }
}
