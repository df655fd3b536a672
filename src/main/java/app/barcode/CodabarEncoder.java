package app.barcode;

import com.google.zxing.oned.OneDimensionalCodeWriter;

public final class CodabarEncoder extends OneDimensionalCodeWriter {
  private static final char[] startChars = {'A', 'B', 'C', 'D'};
  private static final char[] stopChars = {'T', 'N', '*', 'E'};
  private static final char[] extraChars = {'/', ':', '+', '.'};
  /**
   * Default guard used when the input has none.
   */
  private static final char guardChar = startChars[0];

  @Override
  public boolean[] encode(String contents) {
    // Short input is always wrapped. For example "" becomes "AA" and "5" becomes "A5A", even when
    // that one character is itself a guard.
    if (contents.length() < 2) {
      // Add default guards
      contents = guardChar + contents + guardChar;
    }
    else {
      // Verify input and existing start/end guards
      char start = Character.toUpperCase(contents.charAt(0));
      char end = Character.toUpperCase(contents.charAt(contents.length() - 1));
      // A start from the first set needs an end from the same set; the two sets are never mixed.
      boolean startsWithAorT = BarcodeTables.contains(startChars, start);
      boolean endWithAorT = BarcodeTables.contains(startChars, end);
      boolean startsWithBorN = BarcodeTables.contains(stopChars, start);
      boolean endsWithBorN = BarcodeTables.contains(stopChars, end);
      if (startsWithAorT) {
        if (!endWithAorT) {
          throw new IllegalArgumentException("Invalid start/end guards: " + contents);
        }
      } else if (startsWithBorN) {
        if (!endsWithBorN) {
          throw new IllegalArgumentException("Invalid start/end guards: " + contents);
        }
      } else {
        // does not start with a guard char
        if (endWithAorT || endsWithBorN) {
          throw new IllegalArgumentException("Invalid start/end guards: " + contents);
        }
        // else add default guards
        contents = guardChar + contents + guardChar;
      }
    }

    // Validate the input
    int resultLength = 20;
    // Size per character: 9 modules for digits, '-' and '$', and 10 for extra characters. The two
    // guards together take the 20 set above, and length - 1 adds one gap per adjacent pair. Example:
    // "A12A" gives 20 + 9 + 9 + 3 = 41.
    for (int i = 1; i < contents.length() - 1; i++) {
      if (Character.isDigit(contents.charAt(i)) || contents.charAt(i) == '-' || contents.charAt(i) == '$') {
        resultLength += 9;
        continue;
      }
      if (BarcodeTables.contains(extraChars, contents.charAt(i))) {
        resultLength += 10;
        continue;
      }
      throw new IllegalArgumentException("Cannot encode : '" + contents.charAt(i) + "'");
    }
    resultLength += contents.length() - 1;
    boolean[] result = new boolean[resultLength];

    int pos = 0;
    for (int i = 0; i < contents.length(); i++) {
      // Only the guards are affected by the uppercasing; inner characters are already limited to
      // digits and symbols.
      char c = Character.toUpperCase(contents.charAt(i));
      if (i == 0 || i == contents.length() - 1) {
        // Guards T, N, * and E use the codes of A, B, C and D.
        switch (c) {
          case '*':
            c = 'C';
            break;
          case 'E':
            c = 'D';
            break;
          case 'N':
            c = 'B';
            break;
          case 'T':
            c = 'A';
            break;
        }
      }
      int bits = 0;
      // A character missing from the table keeps bits = 0 and is drawn as seven narrow elements.
      // That is 7 modules, fewer than the 9 or 10 counted above.
      for (int j = 0; j < BarcodeTables.symbols.length; j++) {
        if (c == BarcodeTables.symbols[j]) {
          bits = BarcodeTables.patterns[j];
          break;
        }
      }

      // Encode the barcode; a set bit makes the element two modules wide
      boolean isBlack = true;
      int extraModules = 0;
      // Seven elements alternate bar and space, starting with a bar. Bit 6-k belongs to element k,
      // so the highest bit comes first. extraModules makes a set bit write a second module before
      // the color changes.
      for (int k = 0; k < 7; ) {
        result[pos++] = isBlack;
        if ((bits >> 6 - k & 1) == 0 || extraModules == 1) {
          isBlack = !isBlack;
          k++;
          extraModules = 0;
        } else {
          extraModules++;
        }
      }
      // A narrow space separates characters, and none follows the last one. This matches the
      // length - 1 gaps counted above.
      if (i < contents.length() - 1) {
        result[pos++] = false;
      }
    }

    return result;
  }
}
