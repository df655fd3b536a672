// The JSON of the HTTPS stand-in: parse() gives Map (objects, keys in order), List, String, Long or
// Double, Boolean and null; write() turns those (and Integer) back into text.
package https;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A recursive-descent parser that moves the index i through the text s, paired with a writer that
 * turns the parsed shapes back into text.
 */
final class Json {
  private final String s;
  private int i;

  private Json(String s) { this.s = s; }

  static Object parse(String text) {
    Json p = new Json(text);
    Object v = p.value();
    if (p.skip() < text.length()) throw p.fail("end of input");
    return v;
  }

  private int skip() {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    return i;
  }

  private IllegalArgumentException fail(String expected) {
    return new IllegalArgumentException("JSON: expected " + expected + " at " + i);
  }

  private Object value() {
    if (skip() >= s.length()) throw fail("a value");
    char c = s.charAt(i);
    if (c == '{') {
      Map<String, Object> m = new LinkedHashMap<>();
      i++;
      if (skip() < s.length() && s.charAt(i) == '}') { i++; return m; }
      do {
        skip();
        String k = string();
        if (skip() >= s.length() || s.charAt(i++) != ':') throw fail("':'");
        m.put(k, value());
      } while (next(',', '}'));
      return m;
    }
    if (c == '[') {
      List<Object> l = new ArrayList<>();
      i++;
      if (skip() < s.length() && s.charAt(i) == ']') { i++; return l; }
      do l.add(value()); while (next(',', ']'));
      return l;
    }
    if (c == '"') return string();
    for (String w : new String[] {"true", "false", "null"})
      if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w.equals("true")); }
    // Unlike standard JSON, any run of the characters +-0123456789.eE is read as a number, so "+5"
    // is accepted and becomes the Double 5.0; only -?digits becomes a Long.
    int start = i;
    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
    String n = s.substring(start, i);
    if (n.isEmpty()) throw fail("a value");
    return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
  }

  /** After an element: true on the separator, false on the closing bracket. */
  private boolean next(char separator, char close) {
    if (skip() >= s.length()) throw fail("'" + close + "'");
    char c = s.charAt(i++);
    if (c == separator) return true;
    if (c == close) return false;
    throw fail("'" + separator + "' or '" + close + "'");
  }

  private String string() {
    if (i >= s.length() || s.charAt(i) != '"') throw fail("a string");
    StringBuilder b = new StringBuilder();
    for (i++; ; i++) {
      if (i >= s.length()) throw fail("'\"'");
      char c = s.charAt(i);
      if (c == '"') { i++; return b.toString(); }
      if (c != '\\') { b.append(c); continue; }
      char e = s.charAt(++i);
      switch (e) {
        case 'n' -> b.append('\n');
        case 't' -> b.append('\t');
        case 'r' -> b.append('\r');
        case 'b' -> b.append('\b');
        case 'f' -> b.append('\f');
        case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
        // An unknown escape such as \x keeps the character instead of failing as standard JSON
        // would.
        default -> b.append(e);
      }
    }
  }

  static String write(Object v) {
    StringBuilder b = new StringBuilder();
    write(b, v);
    return b.toString();
  }

  private static void write(StringBuilder b, Object v) {
    if (v instanceof Map<?, ?> m) {
      b.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : m.entrySet()) {
        if (!first) b.append(',');
        first = false;
        write(b, e.getKey().toString());
        b.append(':');
        write(b, e.getValue());
      }
      b.append('}');
    } else if (v instanceof List<?> l) {
      b.append('[');
      for (int k = 0; k < l.size(); k++) {
        if (k > 0) b.append(',');
        write(b, l.get(k));
      }
      b.append(']');
    } else if (v instanceof String t) {
      b.append('"');
      for (char c : t.toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c == '\n') b.append("\\n");
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    } else {
      b.append(v); // numbers, booleans, null
    }
  }
}
