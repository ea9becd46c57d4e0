/*
 * Writes one fixed value of a given bit width. Both the value and the width are narrowed to short,
 * so each must fit in 16 bits.
 */
package aztec;

import common.BitArray;

final class SimpleToken extends Token {
    private final short value;
    private final short width;

    SimpleToken(Token token, int value, int width) {
        super(token);
        this.value = (short) value;
        this.width = (short) width;
    }

    @Override
    void write(BitArray bitArray, byte[] text) {
        bitArray.appendBits(this.value, this.width);
    }

    @Override
    public String toString() {
        short value = this.value;
        short width = this.width;
        // Setting the bit just above the width and then dropping it keeps leading zeros; value 5
        // with width 5 prints "<00101>".
        return "<" + Integer.toBinaryString(value & (1 << width) - 1 | 1 << width | 1 << this.width).substring(1) + ">";
    }
}
