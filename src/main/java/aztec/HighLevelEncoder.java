/*
 * Searches for the cheapest bit encoding of a byte string that is written in five character modes,
 * with a byte-level binary shift as an escape. encode walks the input once and keeps a set of
 * candidate State objects. At each byte, or each recognised two-byte pair, every candidate
 * branches into latch, shift or binary-shift continuations. simplify then discards the candidates
 * that another one matches or beats. The static tables MODE_CHARS and SHIFT_TABLE decide which
 * branches exist. At the end, the candidate with the fewest bits writes the BitArray.
 */
package aztec;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import common.BitArray;

public final class HighLevelEncoder {
    /**
     * The order gives each mode's index (UPPER 0 to PUNCT 4), which is used by every table in this
     * class.
     */
    static final String[] MODE_NAMES = {"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};
    /**
     * Indexed [from mode][to mode] in MODE_NAMES order; the diagonal is zero because staying in a
     * mode needs no latch.
     */
    static final int[][] LATCH_COST = {
            new int[]{0, 327708, 327710, 327709, 656318},
            new int[]{590318, 0, 327710, 327709, 656318},
            new int[]{262158, 590300, 0, 590301, 932798},
            new int[]{327709, 327708, 656318, 0, 327710},
            new int[]{327711, 656380, 656382, 656381, 0}
    };
    /**
     * MODE_CHARS[mode][byte] is the byte's code in that mode; 0 means the byte cannot be written
     * in that mode, and every lookup below relies on that.
     */
    private static final int[][] MODE_CHARS = new int[5][256];

    static {
        int[][] upperTable = MODE_CHARS;
        // Space is code 1 and letters start at 2, so 'A' (65) is 2 and 'Z' (90) is 27.
        upperTable[0][32] = 1;
        for (int ch = 65; ch <= 90; ch++) {
            MODE_CHARS[0][ch] = (ch - 65) + 2;
        }
        int[][] lowerTable = MODE_CHARS;
        lowerTable[1][32] = 1;
        for (int ch = 97; ch <= 122; ch++) {
            MODE_CHARS[1][ch] = (ch - 97) + 2;
        }
        int[][] digitTable = MODE_CHARS;
        digitTable[2][32] = 1;
        for (int ch = 48; ch <= 57; ch++) {
            // Digits '0'..'9' take codes 2..11, and comma and period follow at 12 and 13.
            MODE_CHARS[2][ch] = (ch - 48) + 2;
        }
        int[] digitRow = MODE_CHARS[2];
        digitRow[44] = 12;
        digitRow[46] = 13;
        // A byte's position in this list is its code; for example '@' (64) sits at index 20, so
        // its code is 20.
        int[] mixedChars = {0, 32, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 27, 28, 29, 30, 31, 64, 92, 94, 95, 96, 124, 126, 127};
        for (int index = 0; index < mixedChars.length; index++) {
            MODE_CHARS[3][mixedChars[index]] = index;
        }
        // Zero entries are skipped by the check below, so slots 2 to 5 stay free; encode's pair
        // codes 2 to 5 use those positions.
        int[] punctChars = {0, 13, 0, 0, 0, 0, 33, 39, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 58, 59, 60, 61, 62, 63, 91, 93, 123, 125};
        for (int index = 0; index < punctChars.length; index++) {
            if (punctChars[index] > 0) {
                MODE_CHARS[4][punctChars[index]] = index;
            }
        }
    }

    /**
     * SHIFT_TABLE[from][to] is -1 where no single-character shift exists and non-negative where
     * one does. The allowed shifts are upper, lower, digit and mixed to punct, plus lower and
     * digit to upper.
     */
    static final int[][] SHIFT_TABLE = new int[6][6];
    /**
     * The bytes are kept as given and only read during encode.
     */
    private final byte[] text;

    static {
        int[][] shiftTable = SHIFT_TABLE;
        for (int[] row : shiftTable) {
            Arrays.fill(row, -1);
        }
        int[][] shifts = SHIFT_TABLE;
        shifts[0][4] = 0;
        shifts[1][4] = 0;
        shifts[1][0] = 28;
        shifts[3][4] = 0;
        shifts[2][4] = 0;
        shifts[2][0] = 15;
    }

    public HighLevelEncoder(byte[] text) {
        this.text = text;
    }

    // Drops every state for which another state is at least as good.
    private static Collection simplify(Iterable<State> states) {
        LinkedList result = new LinkedList();
        for (State state : states) {
            Iterator it = result.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                State oldState = (State) it.next();
                // An existing candidate wins ties, so the first of two equal states is kept; a new
                // state that beats kept ones removes each of them before it is added.
                if (oldState.isBetterThanOrEqualTo(state)) {
                    state = null;
                    break;
                } else if (state.isBetterThanOrEqualTo(oldState)) {
                    it.remove();
                }
            }
            if (state != null) {
                result.add(state);
            }
        }
        return result;
    }

    private void addCharTokens(State state, int index, Collection result) {
        // Masking maps negative Java bytes into 0..255 so that they can index the 256-column
        // table.
        char ch = (char) (this.text[index] & 255);
        boolean charInCurrentTable = MODE_CHARS[state.getMode()][ch] > 0;
        State stateNoBinary = null;
        for (int mode = 0; mode <= 4; mode++) {
            int charInMode = MODE_CHARS[mode][ch];
            if (charInMode > 0) {
                if (stateNoBinary == null) {
                    stateNoBinary = state.endBinaryShift(index);
                }
                // A latch is offered when the current mode cannot write the byte, when it is a
                // plain append in the current mode, or when the target is digit. For example, a
                // space in UPPER yields UPPER and DIGIT but no LOWER or MIXED candidate.
                if (!charInCurrentTable || mode == state.getMode() || mode == 2) {
                    result.add(stateNoBinary.latchAndAppend(mode, charInMode));
                }
                // A shift is offered only when the current mode lacks the byte and SHIFT_TABLE
                // allows a shift from it.
                if (!charInCurrentTable && SHIFT_TABLE[state.getMode()][mode] >= 0) {
                    result.add(stateNoBinary.shiftAndAppend(mode, charInMode));
                }
            }
        }
        // Binary shift is tried when a binary run is already open, where it extends the run, or
        // when the current mode cannot write the byte at all.
        if (state.getBinaryShiftByteCount() > 0 || MODE_CHARS[state.getMode()][ch] == 0) {
            result.add(state.addBinaryShiftChar(index));
        }
    }

    private static void addPairTokens(State state, int index, int pairCode, Collection result) {
        State stateNoBinary = state.endBinaryShift(index);
        // Unlike addCharTokens, this always adds a punct latch, even when already in punct, where
        // it is just an append.
        result.add(stateNoBinary.latchAndAppend(4, pairCode));
        if (state.getMode() != 4) {
            result.add(stateNoBinary.shiftAndAppend(4, pairCode));
        }
        if (pairCode == 3 || pairCode == 4) {
            // ". " and ", " can also go through digit mode: 16-3 gives 13 for '.', and 16-4 gives
            // 12 for ','. Space then follows as digit code 1.
            result.add(stateNoBinary.latchAndAppend(2, 16 - pairCode).latchAndAppend(2, 1));
        }
        if (state.getBinaryShiftByteCount() > 0) {
            // While a binary run is open, both bytes of the pair may also go into it as two
            // separate bytes.
            result.add(state.addBinaryShiftChar(index).addBinaryShiftChar(index + 1));
        }
    }

    private Collection advanceStates(Iterable<State> states, int index) {
        LinkedList result = new LinkedList();
        for (State state : states) {
            addCharTokens(state, index, result);
        }
        return simplify(result);
    }

    private static Collection advanceStatesPair(Iterable<State> states, int index, int pairCode) {
        LinkedList result = new LinkedList();
        for (State state : states) {
            addPairTokens(state, index, pairCode, result);
        }
        return simplify(result);
    }

    public BitArray encode() {
        Collection states = Collections.singletonList(State.INITIAL_STATE);
        int index = 0;
        while (true) {
            byte[] bytes = this.text;
            if (index < bytes.length) {
                int nextIndex = index + 1;
                // Beyond the last byte nextChar is 0, so the final byte never starts a pair.
                byte nextChar = nextIndex < bytes.length ? bytes[nextIndex] : 0;
                byte currentChar = bytes[index];
                // two-character sequences: CR LF, ". ", ", " and ": "
                int pairCode = 0;
                if (currentChar != 13) {
                    if (currentChar != 44) {
                        if (currentChar != 46) {
                            if (currentChar == 58) {
                                if (nextChar == 32) {
                                    pairCode = 5;
                                }
                            }
                        } else if (nextChar == 32) {
                            pairCode = 3;
                        }
                    } else if (nextChar == 32) {
                        pairCode = 4;
                    }
                } else if (nextChar == 10) {
                    pairCode = 2;
                }
                if (pairCode > 0) {
                    states = advanceStatesPair(states, index, pairCode);
                    // Together with the index++ below, this moves past both bytes of the pair.
                    index = nextIndex;
                } else {
                    states = advanceStates(states, index);
                }
                index++;
            } else {
                // For empty text the loop ends at once, and the initial state writes the result.
                return ((State) Collections.min(states, new Comparator<State>() {
                    @Override
                    public int compare(State first, State second) {
                        return first.getBitCount() - second.getBitCount();
                    }
                })).toBitArray(this.text);
            }
        }
    }
}
