// Stand-in for the dispatch server's wire codec: decodes the driver app's request frames and
// encodes the reply frames, following /work/shared/notes/protocol.md §1.3-1.5 and the client's
// NodeWriter / BaseNode / net.renvatec.PacketBuffer (all integers little-endian).
//
// Request: 0x68, u32 frame length (header included), i32 id, u8 command, i32 topId, then nodes.
// Reply:   0x69, u32 frame length, i32 id, u8 type (= the command), u8 status; status 0 is followed
//          by the body nodes, any other status by format 10 and an i32-length UTF-8 text.
// Node:    u8 type, u8 attribute count, u16 child count, then per attribute u8 id, u8 tag, value.
//          Children follow as a flat pre-order list of nodes.
package dispatch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Wire {
  static final int REQUEST_MARKER = 0x68, REPLY_MARKER = 0x69, HEADER = 14;
  static final Charset CP1251 = Charset.forName("windows-1251");

  private Wire() {}

  /** One decoded node: its type, its attributes in wire order (with their tags), its child count. */
  public static final class Node {
    public final int type, childCount;
    public final Map<Integer, Object> attrs = new LinkedHashMap<>();
    public final Map<Integer, Integer> tags = new LinkedHashMap<>();

    Node(int type, int childCount) {
      this.type = type;
      this.childCount = childCount;
    }

    public boolean has(int id) { return attrs.containsKey(id); }
    public Object get(int id) { return attrs.get(id); }
    public String str(int id) { Object v = attrs.get(id); return v == null ? null : v.toString(); }
    public int integer(int id, int dflt) { Object v = attrs.get(id); return v instanceof Number n ? n.intValue() : dflt; }
    public long longValue(int id, long dflt) { Object v = attrs.get(id); return v instanceof Number n ? n.longValue() : dflt; }
    public boolean bool(int id, boolean dflt) { Object v = attrs.get(id); return v instanceof Boolean b ? b : dflt; }
    public int[] ints(int id) { Object v = attrs.get(id); return v instanceof int[] a ? a : new int[0]; }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("node(" + type + "){");
      attrs.forEach((k, v) -> sb.append(k).append('=').append(show(v)).append(' '));
      return sb.toString().trim() + (childCount > 0 ? "}+" + childCount : "}");
    }
  }

  static String show(Object v) {
    if (v instanceof int[] a) return Arrays.toString(a);
    if (v instanceof String[] a) return Arrays.toString(a);
    if (v instanceof byte[] a) return "bytes[" + a.length + "]";
    if (v instanceof String s) return '"' + (s.length() > 80 ? s.substring(0, 80) + "…" : s) + '"';
    return String.valueOf(v);
  }

  /** One request frame as received; {@code time}, {@code connection} and {@code login} are filled in by the server. */
  public static final class Request {
    public final int id, cmd, topId;
    public final Node root;
    public final List<Node> children;
    public long time;
    public int connection;
    public String login;

    Request(int id, int cmd, int topId, Node root, List<Node> children) {
      this.id = id;
      this.cmd = cmd;
      this.topId = topId;
      this.root = root;
      this.children = children;
    }

    /** The root node's attributes (the client writes everything there). */
    public Map<Integer, Object> attrs() { return root.attrs; }

    @Override
    public String toString() { return "cmd " + cmd + " id " + id + " top " + topId + " " + root; }
  }

  /** Reads the id and command from a frame header, for replying even when the body is unreadable. */
  static int headerId(byte[] frame) { return new In(frame, 5).i32(); }
  static int headerCmd(byte[] frame) { return frame[9] & 0xFF; }

  /** Decodes a whole request frame (header included). */
  static Request decode(byte[] frame) {
    In in = new In(frame, 0);
    if (in.u8() != REQUEST_MARKER) throw new IllegalArgumentException("bad request marker");
    in.i32(); // frame length, already used by the reader
    int id = in.i32(), cmd = in.u8(), topId = in.i32();
    Node root = readNode(in);
    List<Node> children = new ArrayList<>();
    for (int pending = root.childCount; pending > 0 && in.p < frame.length; pending--) {
      Node n = readNode(in);
      children.add(n);
      pending += n.childCount;
    }
    return new Request(id, cmd, topId, root, Collections.unmodifiableList(children));
  }

  private static Node readNode(In in) {
    int type = in.u8(), attrCount = in.u8(), childCount = in.u16();
    Node n = new Node(type, childCount);
    for (int i = 0; i < attrCount; i++) {
      int id = in.u8(), tag = in.u8();
      n.tags.put(id, tag);
      n.attrs.put(id, readValue(in, tag));
    }
    return n;
  }

  private static Object readValue(In in, int tag) {
    switch (tag) {
      case 1: return in.i32();
      case 2: return in.str(in.u16(), CP1251);
      case 3: return in.u8() != 0;
      case 4: return in.bytes(in.i32());
      case 5: return Double.longBitsToDouble(in.i64());
      case 6: return in.i64();
      case 7: { int[] a = new int[in.u16()]; for (int i = 0; i < a.length; i++) a[i] = in.i32(); return a; }
      case 8: { String[] a = new String[in.u16()]; for (int i = 0; i < a.length; i++) a[i] = in.str(in.u16(), CP1251); return a; }
      case 9: case 10: return in.str(in.i32(), StandardCharsets.UTF_8);
      case 11: { String[] a = new String[in.u16()]; for (int i = 0; i < a.length; i++) a[i] = in.str(in.i32(), StandardCharsets.UTF_8); return a; }
      default: throw new IllegalArgumentException("unknown attribute tag " + tag);
    }
  }

  private static final class In {
    final byte[] b;
    int p;

    In(byte[] b, int p) { this.b = b; this.p = p; }
    int u8() { return b[p++] & 0xFF; }
    int u16() { return u8() | u8() << 8; }
    int i32() { return u16() | u16() << 16; }
    long i64() { return (i32() & 0xFFFFFFFFL) | (long) i32() << 32; }
    byte[] bytes(int n) {
      if (n < 0 || p + n > b.length) throw new IllegalArgumentException("value runs past the frame");
      p += n;
      return Arrays.copyOfRange(b, p - n, p);
    }
    String str(int n, Charset cs) { return new String(bytes(n), cs); }
  }

  /** Builds a reply body: a flat list of nodes. Attribute values are typed by their Java class. */
  public static final class Body {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Appends node(type) with the given attributes (null values are left out) and child count. */
    public Body node(int type, int childCount, Map<Integer, ?> attrs) {
      Map<Integer, Object> present = new LinkedHashMap<>();
      attrs.forEach((k, v) -> { if (v != null) present.put(k, v); });
      if (present.size() > 255) throw new IllegalArgumentException("too many attributes");
      u8(type);
      u8(present.size());
      u16(childCount);
      present.forEach(this::attr);
      return this;
    }

    public Body node(int type, int childCount, Object... idValuePairs) {
      return node(type, childCount, attrs(idValuePairs));
    }

    private void attr(int id, Object v) {
      u8(id);
      if (v instanceof Integer i) { u8(1); i32(i); }
      else if (v instanceof Boolean b) { u8(3); u8(b ? 1 : 0); }
      else if (v instanceof byte[] a) { u8(4); i32(a.length); out.writeBytes(a); }
      else if (v instanceof Double d) { u8(5); i64(Double.doubleToLongBits(d)); }
      else if (v instanceof Long l) { u8(6); i64(l); }
      else if (v instanceof int[] a) { u8(7); u16(a.length); for (int x : a) i32(x); }
      else if (v instanceof String[] a) { u8(11); u16(a.length); for (String s : a) utf8(s); }
      else if (v instanceof String s) { u8(10); utf8(s); }
      else throw new IllegalArgumentException("no tag for " + v.getClass());
    }

    private void u8(int v) { out.write(v); }
    private void u16(int v) { u8(v); u8(v >>> 8); }
    private void i32(int v) { u16(v); u16(v >>> 16); }
    private void i64(long v) { i32((int) v); i32((int) (v >>> 32)); }
    private void utf8(String s) { byte[] a = s.getBytes(StandardCharsets.UTF_8); i32(a.length); out.writeBytes(a); }

    byte[] bytes() { return out.toByteArray(); }
  }

  /** Attribute map from (id, value, id, value, ...); keeps the order given. */
  public static Map<Integer, Object> attrs(Object... idValuePairs) {
    Map<Integer, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < idValuePairs.length; i += 2) m.put((Integer) idValuePairs[i], idValuePairs[i + 1]);
    return m;
  }

  /** Status-0 reply frame carrying {@code body} (null = empty body). */
  static byte[] reply(int id, int cmd, Body body) {
    return frame(id, cmd, 0, body == null ? new byte[0] : body.bytes());
  }

  /** Error reply frame: status {@code code}, format 10, UTF-8 text. */
  static byte[] error(int id, int cmd, int code, String text) {
    byte[] t = text.getBytes(StandardCharsets.UTF_8);
    byte[] tail = new byte[5 + t.length];
    tail[0] = 10;
    for (int i = 0; i < 4; i++) tail[1 + i] = (byte) (t.length >>> (8 * i));
    System.arraycopy(t, 0, tail, 5, t.length);
    return frame(id, cmd, code, tail);
  }

  private static byte[] frame(int id, int cmd, int status, byte[] rest) {
    int len = 11 + rest.length;
    byte[] f = new byte[len];
    f[0] = (byte) REPLY_MARKER;
    for (int i = 0; i < 4; i++) {
      f[1 + i] = (byte) (len >>> (8 * i));
      f[5 + i] = (byte) (id >>> (8 * i));
    }
    f[9] = (byte) cmd;
    f[10] = (byte) status;
    System.arraycopy(rest, 0, f, 11, rest.length);
    return f;
  }
}
