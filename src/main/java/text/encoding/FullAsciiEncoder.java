package text.encoding;

final class FullAsciiEncoder extends CharEncoder {

  @Override
  int encodeChar(final char c, StringBuilder buffer) {
    if (c == ' ') {
      //space has its own code
      buffer.append((char) 3);
      return 1;
    } else if (c >= '0' && c <= '9') {
      buffer.append((char) (c - 44));
      return 1;
    } else if (c >= 'a' && c <= 'z') {
      buffer.append((char) (c - 83));
      return 1;
    } 
    if (c < ' ') {
      //control chars are written unchanged after code 0
      buffer.append((char) 0);
      buffer.append(c);
      return 2;
    } 
    
    if (c >= '!' && c <= '/') {
      //!"#$%&'()*+,-./
      buffer.append((char) 1);
      buffer.append((char) (c - 33));
    } else if (c >= ':' && c <= '@') {
      //:;<=>?@
      buffer.append((char) 1);
      buffer.append((char) (c - '+'));
    } else if (c >= '[' && c <= '_') {
      //[\]^_
      buffer.append((char) 1);
      buffer.append((char) (c - 'E'));
    } else if (c == '`') {
      //`
      buffer.append((char) 2);
      buffer.append((char) (c - 96));
    } else if (c >= 'A' && c <= 'Z') {
      //A-Z
      buffer.append((char) 2);
      buffer.append((char) (c - 64));
    } else if (c >= '{' && c <= 127) {
      //{|}~ and DEL
      buffer.append((char) 2);
      buffer.append((char) (c - 96));
    } else {
      //char is above 127 -> prefix, then encode the char minus 128
      buffer.append("\u0001\u001e");
      return 2 + encodeChar((char) (c - 128), buffer);
    }
    return 2;
  }

  @Override
  public int getMaxLength() {
    return 2;
  }
}
