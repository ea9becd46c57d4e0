/*
 * Keeps left-to-right characters typed into a right-to-left field readable by wrapping each such
 * character in bidi control characters, and treats each wrapped group as one unit when deleting.
 * writeWithBidiOffset first asks getBidiControlLength how far to move the write start back. It
 * then tries insertWithBidiWrap and writes the character plainly only when that declines.
 * handleBackspace inspects the characters around the cursor and removes a whole five-character
 * group through deleteBidiSequence. All edits go through the inherited inputWriter, whose text,
 * selection and isSelectionAdjusted flag are read between steps.
 */
package com.bosch.myspin.keyboardlib.uielements;

import android.content.Context;
import android.text.BidiFormatter;
import android.util.DisplayMetrics;

public class BidiTextWriter extends BaseKeyboard {

    /**
     * getInstance(true) gives a formatter whose context direction is right-to-left, so isRtl and
     * unicodeWrap judge each character against an RTL surrounding.
     */
    private static final BidiFormatter bidiFormatter = BidiFormatter.getInstance(true);
    /**
     * Set of characters treated as bidi markers; membership is tested with contains on a
     * one-character string, so their order does not matter.
     */
    private static final String bidiControlChars = String.valueOf(new char[]{0x202a, 0x202d, 0x202b, 0x202e, 0x202c, 0x200e, 0x200f});

    public BidiTextWriter(
            Context context, int screenId, int keyboardId,
            int theme, Integer viewId, DisplayMetrics displayMetrics) {
        super(context, screenId, keyboardId, theme, viewId, displayMetrics);
    }

    private int getBidiControlLength(int position) {
        if (position >= 1 && !(bidiControlChars.contains(String.valueOf(inputWriter.getText().charAt(position - 1))))) {
            return 1;
        } else if (position >= 5 && inputWriter.getText().charAt(position -1) == 0x200f && inputWriter.getText().charAt(position - 2) == 0x202c && !(bidiControlChars.contains(String.valueOf(inputWriter.getText().charAt(position - 3)))) && inputWriter.getText().charAt(position - 4) == 0x202a && inputWriter.getText().charAt(position - 5) == 0x200f) {
            return 5;
        } else if (position >= 5 && inputWriter.getText().charAt(position -1) == 0x200e && inputWriter.getText().charAt(position - 2) == 0x202c && !(bidiControlChars.contains(String.valueOf(inputWriter.getText().charAt(position - 3)))) && inputWriter.getText().charAt(position - 4) == 0x202b && inputWriter.getText().charAt(position - 5) == 0x200e) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Skips the formatter for an empty string, so empty input comes back as an empty string.
     */
    private String wrapWithBidi(String text) {
        if (!text.isEmpty()) {
            return bidiFormatter.unicodeWrap(text);
        } else {
            return "";
        }
    }

    /**
     * Removes up to five characters starting at position, the length of one wrapped group, then
     * puts the cursor where they began. Example: position -1 becomes start 0 and deletes [0,5);
     * with a text length of 3 the end is clipped to 3.
     */
    private void deleteBidiSequence(int position) {
        final int start = Math.max(position, 0); // making sure no negative will occur
        final int end = Math.min(start + 5/*five character bidi sequence*/, inputWriter.getTextLength());
        inputWriter.writeText("", start, end);
        inputWriter.setCursorPosition(start);
    }

    @Override
    protected boolean handleBackspace(int selectionPositionStart, int selectionPositionEnd) {
        // get cursor position.in case of selected range, get LEFT selection position.
        int range = inputWriter.getSelectionEnd();
        // With no selection the character to inspect is the one just left of the cursor (end - 1);
        // with a selection it is the selection's left edge.
        int cursorPosition = (inputWriter.getSelectionStart() == range) ? range - 1 : inputWriter.getSelectionStart();

        // Returns true only when a deletion was done here; false means this method changed
        // nothing.
        if (cursorPosition > 0 && range > 0) {
            // there is something to delete before cursor position
            int leftPos = cursorPosition - 1;
            int rightPos = cursorPosition + 1;
            final String text = inputWriter.getText();
            char charAt = text.charAt(cursorPosition);

            if ((leftPos < 0) && ('\u200F' != charAt)) {
                return false;
            }
            if (!bidiControlChars.contains(String.valueOf(charAt)) && '\u202A' == text.charAt(leftPos)) {
                // left one is LRE - accidental deletion of control character: delete control character and preceding
                leftPos = leftPos - 1;
                deleteBidiSequence(leftPos);
                return true;
            }
            if (bidiControlChars.contains(String.valueOf(charAt))) {
                // right char is biditext splice marker - delete
                switch (charAt) {
                    // When the inspected character is the opener itself, the group is taken to
                    // start one to its left.
                    case '\u202A': // LRE
                        // deleting control marker only, because should be removed by accident
                        deleteBidiSequence(leftPos);
                        return true;
                    case '\u200F': // RLM
                        // deleting sequence before depending from BidiFormatter-Result and this marker
                        // check that next char isn't out of range
                        if (rightPos <= text.length()) {
                            // Example: in the same five-character text with the cursor at 5,
                            // cursorPosition is 4 on the closing mark and a PDF sits at 3. The
                            // start moves back four to 0 and the whole group [0,5) goes.
                            if ('\u202C' == text.charAt(leftPos)) {
                                // left char is PDF - previously inserted bidi sequence must be removed
                                cursorPosition = cursorPosition - 4;
                                deleteBidiSequence(cursorPosition);
                            } else {
                                // delete current bidi-marker only
                                deleteBidiSequence(cursorPosition);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    // On the PDF, the group started three characters earlier (mark, opener,
                    // character), so the start moves back three.
                    case '\u202C': // PDF
                        // wrapped string must be deleted
                        cursorPosition = cursorPosition - 3;
                        deleteBidiSequence(cursorPosition);
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean insertWithBidiWrap(String newCharacterSequence, int selectionPositionStart, int selectionPositionEnd) {
        // Only the first character of the sequence is used, so the sequence must hold at least one
        // character.
        String newChar = newCharacterSequence.substring(0,1);
        // Right-to-left characters and the listed digits and symbols are written as they are;
        // every other character is wrapped.
        boolean shouldBeWrapped = !(
            bidiFormatter.isRtl(newChar) ||
            "٠١٢٣٤٥٦٧٨٩".contains(newChar) ||
            ".×÷٪،".contains(newChar)
        );
        if (shouldBeWrapped) {
            newChar = wrapWithBidi(newChar);
            inputWriter.writeText(newChar, selectionPositionStart, selectionPositionEnd);
            // If the write was rolled back, the restored selection is kept. Otherwise the cursor
            // goes after the wrapped text, whose length is recomputed from the same first
            // character.
            if (!inputWriter.isSelectionAdjusted()) {
                inputWriter.setCursorPosition(selectionPositionStart + bidiFormatter.unicodeWrap(newCharacterSequence.substring(0,1)).length());
            }
        }
        // true tells the caller the character has already been written.
        return shouldBeWrapped;
    }

    @Override
    protected void writeWithBidiOffset(String newCharacterSequence, int selectionPositionStart, int selectionPositionEnd) {
            // Moves the start of the replaced range back by the length found before the cursor, so
            // those characters are overwritten together with the selection.
            int bidiControlOffset = getBidiControlLength(selectionPositionStart);

            String newChar = newCharacterSequence.substring(0,1);

            // The plain write happens only when insertWithBidiWrap declined and wrote nothing.
            if (!insertWithBidiWrap(newChar, selectionPositionStart - bidiControlOffset, selectionPositionEnd)) {
                inputWriter.writeText(newChar, selectionPositionStart - bidiControlOffset, selectionPositionEnd);

                // The cursor lands just after the single written character unless the write was
                // undone.
                if (!inputWriter.isSelectionAdjusted()) {
                    inputWriter.setCursorPosition(selectionPositionStart - bidiControlOffset + newChar.length());
                }
            }
    }
}
