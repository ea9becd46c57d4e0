/*
 * Encodes text in a mode where space, '*', '>', CR, digits and A to Z each become one value from 0
 * to 39. encode adds one value per input character and, at each multiple of three, hands the
 * buffer to writeNextTriplet and runs a lookahead; a different lookahead result signals a switch
 * to encoder 0 and stops. finish steps back over unwritten values and decides whether to emit
 * codeword 254.
 */
package text.encoding;

final class UpperAlphaEncoder extends CharEncoder {

  @Override
  public void encode(EncodeContext context) {
    final StringBuilder buffer = new StringBuilder();
    while (context.hasMoreCharacters()) {
      char c = context.getCurrentChar();
      context.pos++;
      encodeChar(c, buffer);
      if (buffer.length() % 3 == 0) {
        writeNextTriplet(context, buffer);
        int newMode = CodeTable.lookAheadTest(context.getMessage(), context.pos, getMaxLength());
        // The lookahead mode is compared with 3, the value returned by getMaxLength.
        if (newMode != getMaxLength()) {
          context.signalEncoderChange(0);
          break;
        }
      }
    }
    finish(context, buffer);
  }

  @Override
  int encodeChar(char c, StringBuilder sb) {
    switch (c) {
      case '*':
        sb.append((char) 1);
        break;
      case '>':
        sb.append((char) 2);
        break;
      case ' ':
        sb.append((char) 3);
        break;
      case 13: //\r
        sb.append((char) 0);
        break;
      default:
        if (c >= '0' && c <= '9') {
          // Digits map to 4 to 13 ('0' is 48, minus 44), and letters map to 14 to 39 ('A' is 65,
          // minus 51).
          sb.append((char)(c - 44));
        } else if (c >= 'A' && c <= 'Z') {
          sb.append((char)(c - 51));
        } else {
          // The method still returns 1 after reporting the character, and nothing is appended for
          // it.
          CodeTable.illegalCharacter(c);
        }
        break;
    }
    return 1;
  }

  @Override
  public int getMaxLength() {
    return 3;
  }

  @Override
  void finish(EncodeContext context, StringBuilder buffer) {
    context.updateSymbolInfo();
    // Codewords still free in the symbol after those already written.
    int cWriteLength = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
    int pendingLength = buffer.length();
    // Step back over the characters still pending in the buffer
    context.pos += -pendingLength;
    // Codeword 254 is skipped only when remaining characters and free codewords are both 0 or both
    // 1; two remaining characters always emit it.
    if (context.getRemainingCharacters() > 1 || cWriteLength > 1 ||
        context.getRemainingCharacters() != cWriteLength) {
      context.writeCodeword((char) 254);
    }
    // A negative value means no switch has been signalled yet, so the switch to encoder 0 is
    // signalled here.
    if (context.getNewEncoding() < 0) {
      context.signalEncoderChange(0);
    }
  }
}
