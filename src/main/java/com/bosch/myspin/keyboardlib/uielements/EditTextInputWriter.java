/*
 * Applies keyboard edits to one attached EditText by rebuilding its whole text string and setting
 * it back, rather than editing in place. writeText builds the new string from the current text and
 * a selection range, sets it, then compares its length with previousLength, which a TextWatcher
 * updates on each change. On a mismatch it puts the old text and selection back and records that
 * in selectionAdjusted, which callers check before moving the cursor. Cursor and selection moves
 * pass through setSelectionRange, which shifts and clamps positions using the same previousLength.
 * setEditText2 must be called first; until then most methods log a warning and return null or -1,
 * or do nothing.
 */
package com.bosch.myspin.keyboardlib.uielements;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import keyboard.logging.KeyboardLog;

/**
 * Implementation of the {@link TextInputWriter} interface writing text to an {@link EditText} the input writer is
 * attached to
 */
class EditTextInputWriter implements TextInputWriter {

    /**
     * The edit text this input writer is attached to
     */
    private EditText editText;

    /**
     * The length of the text in the EditText
     */
    private int previousLength;

    /**
     * Whether the last write restored the old text and selection
     */
    private boolean selectionAdjusted;

    /**
     * Only logs; the EditText is attached later through setEditText2.
     */
    EditTextInputWriter() {
        KeyboardLog.logDebug2("EditTextInputWriter/EditTextInputWriter()");
    }

    /**
     * Constructs next character sequence according to caret position or range
     *
     * @param newCharacterSequence
     *         text to insert, if it is empty sequence, character sequence in range specified by
     *         <code>selectionPositionStart</code> and <code>selectionPositionEnd</code> will be deleted
     * @param selectionPositionStart
     *         the beginning of selection range
     * @param selectionPositionEnd
     *         the end of selection range
     * @return constructed next character sequence
     */
    private String constructNewTextValue(final String newCharacterSequence, final int selectionPositionStart,
                                         final int selectionPositionEnd) {
        // Works on a copy of the current text; positions outside it make StringBuilder throw
        // StringIndexOutOfBoundsException. Example: text abcd with range 1..3 and sequence X gives
        // aXd; an empty sequence gives ad.
        if (editText != null) {
            final StringBuilder builder = new StringBuilder(editText.getText().toString());
            if (newCharacterSequence.length() > 0) {
                builder.replace(selectionPositionStart, selectionPositionEnd, newCharacterSequence);
            } else {
                builder.delete(selectionPositionStart, selectionPositionEnd);
            }
            builder.trimToSize();
            return builder.toString();
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/constructNewTextValue, editText = null");
        }
        return null;
    }

    private void setSelectionRange(int selectionPositionStart, int selectionPositionEnd) {
        int mLength = getTextLength();
        // No selection is set on an empty field.
        if (mLength > 0){
            // The shift is the current length minus previousLength, so it is non-zero only if the
            // text length changed without previousLength following it.
            int adjustment = mLength - previousLength;
            int adjustedStart = selectionPositionStart + adjustment;
            int adjustedEnd = selectionPositionEnd + adjustment;
            try{
                // Positions are clamped to 0..previousLength before being applied. Example:
                // previousLength 4, current length 6 and start 3 give a shift of 2, an adjusted
                // start of 5, and an applied start of 4.
                adjustedStart = Math.max(adjustedStart, 0);
                adjustedEnd = Math.max(adjustedEnd, 0);

                editText.setSelection(Math.min(previousLength, adjustedStart),
                        Math.min(previousLength, adjustedEnd));

            }catch (IndexOutOfBoundsException ex){
                // setSelection throws IndexOutOfBoundsException for a position past the text; here
                // the error is only logged.
                KeyboardLog.logWarningWithCause("EditTextInputWriter/setSelectionRange: "
                        + "START="+selectionPositionStart
                        + ", END="+selectionPositionEnd, ex);

            }
        }
    }

    /**
     * Each callback stores the length of the text it receives. beforeTextChanged records the
     * length before an edit and the other two the length after it, so after any change
     * previousLength equals the new length.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            previousLength = s.length();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousLength = s.length();
        }

        @Override
        public void afterTextChanged(Editable s) {
            previousLength = s.length();
        }
    };

    /**
     * Compares against the length the watcher recorded after the last setText, which is what the
     * EditText actually holds.
     */
    private boolean lengthMatches(String newText) {
        return (newText.length() == previousLength);
    }

    private boolean adjustSelectionOnMismatch(String oldText, String newText, int start, int end){
        boolean adjust = !lengthMatches(newText);
        // the text set differs in length from the constructed one - restore the old text and selection
        if (adjust){
            // Setting the old text first also lets the watcher reset previousLength to the old
            // length, which setSelection then clamps against.
            setTextDirectly(oldText);
            setSelection(start, end);
        }
        return adjust;
    }


    @Override
    public String getText() {
        if (editText != null) {
            return editText.getText().toString();
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/getText, editText = null");
        }
        return null;
    }

    @Override
    public int getTextLength() {
        if (editText != null) {
            return editText.length();
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/getTextLength, editText = null");
        }
        // -1 signals that no EditText is attached.
        return -1;
    }

    @Override
    public void performEditorAction(int imeOptions) {
        if (editText != null) {
            editText.onEditorAction(imeOptions);
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/onEditorAction, editText = null");
        }
    }

    @Override
    public int getImeOptions() {
        if (editText != null) {
            return editText.getImeOptions();
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/getImeOptions, editText = null");
        }
        return -1;
    }

    @Override
    public void writeText(final String characterSequence, int selectionPositionStart, int selectionPositionEnd) {
        if (editText != null) {
            final String newCharSequence = constructNewTextValue(characterSequence, selectionPositionStart,
                    selectionPositionEnd);
            if (newCharSequence != null) {
                // The old text is read before setText so a length mismatch can be undone.
                final String oldText = editText.getText().toString();
                editText.setText(newCharSequence);
                // selectionAdjusted is overwritten on every completed write, so it describes only
                // the latest one.
                selectionAdjusted = adjustSelectionOnMismatch(oldText, newCharSequence,
                        selectionPositionStart, selectionPositionEnd);
            }
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/writeText, editText = null");
        }
    }

    @Override
    public boolean isTouchModeActive(Context context) {
        // Contexts that are not an Activity count as touch mode; for an Activity the window's
        // decor view decides.
        return !(context instanceof Activity)
                || ((Activity) context).getWindow().getDecorView().isInTouchMode();
    }

    @Override
    public int getSelectionStart() {
        if (editText != null) {
            return editText.getSelectionStart();
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/getSelectionStart, editText = null");
        }
        return -1;
    }

    @Override
    public int getInputType()
    {
        return editText.getInputType();
    }

    @Override
    public int getSelectionEnd() {
        if (editText != null) {
            return editText.getSelectionEnd();
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/getSelectionEnd, editText = null");
        }
        return -1;
    }

    @Override
    public boolean isSelectionAdjusted(){
        return selectionAdjusted;
    }

    @Override
    public void setCursorPosition(int selectionPosition){
        if (editText != null) {
            // The cursor goes through the same shift and clamp as a selection range, with both
            // ends equal.
            setSelectionRange(selectionPosition, selectionPosition);
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/setSelection, editText = null");
        }
    }

    @Override
    public void moveCursorToEnd() {
        if (editText != null) {
            // Collapses the selection onto its end; the text end is not used. Nothing is logged
            // when no EditText is attached.
            int end = editText.getSelectionEnd();
            setCursorPosition(end);
        }
    }

    public void setEditText2(EditText mEditText2) {
        KeyboardLog.logDebug2("EditTextInputWriter/setEditText()");
        // The watcher is removed from the previous EditText so only the current one updates
        // previousLength; passing null just detaches.
        if (editText != null){
            editText.removeTextChangedListener(textWatcher);
        }
        this.editText = mEditText2;
        if (this.editText != null) {
            // previousLength is seeded before listening, so the first selection shift is measured
            // from the new field's length.
            previousLength = editText.length();
            editText.addTextChangedListener(textWatcher);
        }
    }

    public void setTextDirectly(String textToset){
        if (editText != null) {
            // Sets text without building from a range or checking its length; the watcher still
            // updates previousLength.
            editText.setText(textToset);
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/writeText, editText = null");
        }
    }

    @Override
    public void setSelection(int selectionPositionStart, int selectionPositionEnd){
        if (editText != null) {
            setSelectionRange(selectionPositionStart, selectionPositionEnd);
        } else {
            KeyboardLog.logWarning2("EditTextInputWriter/setSelection, editText = null");
        }
    }
}
