/*
 * Codabar character tables for CodabarEncoder: the symbols and their bar/space patterns, as zxing's
 * CodaBarReader holds them (ALPHABET, CHARACTER_ENCODINGS and arrayContains, which zxing keeps
 * package-private). Bit 6 of a pattern is the first element; a set bit makes it wide.
 */
package app.barcode;

final class BarcodeTables {

  static final char[] symbols = "0123456789-$:/.+ABCD".toCharArray();

  static final int[] patterns = {
      0x003, 0x006, 0x009, 0x060, 0x012, 0x042, 0x021, 0x024, 0x030, 0x048, // 0-9
      0x00c, 0x018, 0x045, 0x051, 0x054, 0x015, 0x01a, 0x029, 0x00b, 0x00e, // -$:/.+ABCD
  };

  private BarcodeTables() {}

  static boolean contains(char[] array, char key) {
    if (array != null) {
      for (char c : array) {
        if (c == key) {
          return true;
        }
      }
    }
    return false;
  }
}
