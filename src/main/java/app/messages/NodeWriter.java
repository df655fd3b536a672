/*
 * Builds one request packet and picks the parser for its reply. The constructor writes a fixed
 * header with zero placeholders, and the write*Attr methods append tagged attributes and count
 * them. toBytes copies the buffer and patches the total length and that count into the header, so
 * it must come after all attributes. decodeNode chooses a reply class from this writer's request
 * type, not from anything in the reply, then parses the given buffer.
 */
package app.messages;

import net.renvatec.PacketBuffer;

public final class NodeWriter {
  /**
   * Shared by all writers, so ids rise across every writer: the first one constructed gets 1, the
   * next gets 2.
   */
  private static int nextId;

  private int id;
  public int type;
  private PacketBuffer buffer;
  private boolean useLongStrings;
  private int attrCount;
  boolean dirty = false;

  public NodeWriter(int type, int topId, boolean useLongStrings) {
    buffer = new PacketBuffer();
    attrCount = 0;

    this.type = type;
    this.useLongStrings = useLongStrings;
    // Header order: marker byte 104, an int length placeholder, the request id, the type byte and
    // topId. Then comes a node header of type 0, attribute count 0 and child count 0, in the
    // layout readNode expects.
    buffer.writeUnsignedByte(104);
    buffer.writeInt(0);
    buffer.writeInt(nextId());
    buffer.writeUnsignedByte(this.type);
    buffer.writeInt(topId);
    buffer.writeUnsignedByte(0);
    buffer.writeUnsignedByte(0);
    buffer.writeUnsignedShort(0);
  }

  /**
   * Increments the shared counter and records the new value in id, so getId later returns the id
   * sent in the header.
   */
  private int nextId() {
    nextId++;
    id = nextId;
    return nextId;
  }

  /**
   * Tag 3 with one byte, which readNode turns back into a boolean by testing for non-zero.
   */
  void writeBoolAttr(int attrId, boolean value) {
    buffer.writeUnsignedByte(attrId);
    buffer.writeUnsignedByte(3);
    buffer.writeUnsignedByte(value ? 1 : 0);
    attrCount++;
  }

  void writeDoubleAttr(int attrId, double value) {
    buffer.writeUnsignedByte(attrId);
    buffer.writeUnsignedByte(5);
    buffer.writeDouble(value);
    attrCount++;
  }

  void writeIntAttr(int attrId, int value) {
    buffer.writeUnsignedByte(attrId);
    buffer.writeUnsignedByte(1);
    buffer.writeInt(value);
    attrCount++;
  }

  public void writeIntArrayAttr(int attrId, int[] value) {
    buffer.writeUnsignedByte(attrId);
    buffer.writeUnsignedByte(7);
    buffer.writeIntArray(value);
    attrCount++;
  }

  void writeLongAttr(int attrId, long value) {
    buffer.writeUnsignedByte(attrId);
    buffer.writeUnsignedByte(6);
    buffer.writeLong(value);
    attrCount++;
  }

  public void writeStringAttr(int attrId, String value) {
    buffer.writeUnsignedByte(attrId);
    // Long strings go out as tag 10, which readNode decodes with readUtf8String; otherwise they go
    // as tag 2 in CP1251, decoded by readCp1251String.
    if (useLongStrings) {
      buffer.writeUnsignedByte(0xA);
      buffer.writeUtf8(value);
    }
    else {
      buffer.writeUnsignedByte(2);
      buffer.writeShortCp1251(value);
    }
    attrCount++;
  }

  /**
   * Tagged as type 9, an int length and UTF-8 bytes, as the reader decodes it with readUtf8.
   */
  public void writeWideStringAttr(int attrId, String value) {
    buffer.writeUnsignedByte(attrId);
    buffer.writeUnsignedByte(9);
    buffer.writeUtf8(value);
    attrCount++;
  }

  /**
   * Builds a reply locally, carrying the writer's type and code 255 so hasError is true. Its
   * reader stays null, so parse must not be called on it.
   */
  BaseNode makeErrorNode(String text) {
    BaseNode errorNode = new BaseNode() {
      @Override
      void readBody() {}
    };
    errorNode.type = type;
    errorNode.code = 255;
    errorNode.error = text;
    return errorNode;
  }

  /**
   * The chosen node gets the buffer as its reader and parses it. parse reads the status first, so
   * an error reply never reaches readBody, whatever class was picked.
   */
  public BaseNode decodeNode(PacketBuffer reader) throws Exception {
    BaseNode r;
    switch (type) {
      case 1:
        r = new BalanceResponse();
        break;
      case 2:
        r = new ObjectNode();
        break;
      case 3:
        r = new TariffInfoResponse();
        break;
      case 4:
        r = new TripInfoResponse();
        break;
      case 5:
        r = new SegmentListResponse();
        break;
      case 6:
        r = new AckResponse();
        break;
      case 9:
        r = new OrderStateResponse();
        break;
      case 11:
        r = new HeartbeatResponse();
        break;
      case 12:
        r = new TemplateResponse();
        break;
      case 13:
      case 15:
      case 17:
      case 36:
      case 40:
      case 47:
      case 64:
      case 76:
        // These types carry no body: after the status nothing more is read.
        r = new BaseNode() {
          @Override
          void readBody() {}
        };
        break;
      case 14:
        r = new ListNode();
        break;
      case 16:
        r = new CountNode();
        break;
      case 25:
        r = new NameNode();
        break;
      case 33:
        r = new IntResponse();
        break;
      case 34:
        r = new ZoneInfoResponse();
        break;
      case 35:
        r = new ByteBlockResponse();
        break;
      case 39:
        r = new RoundingResponse();
        break;
      case 41:
        r = new SessionResponse();
        break;
      case 42:
        r = new IntArrayResponse();
        break;
      case 43:
        r = new PingResponse();
        break;
      case 45:
        r = new StringListResponse();
        break;
      case 54:
      case 46:
        r = new TextResponse();
        break;
      case 48:
        r = new BalanceHistoryResponse();
        break;
      case 50:
        r = new CreditInfoResponse();
        break;
      case 52:
        r = new BalanceItemsResponse();
        break;
      case 55:
        r = new StreetListResponse();
        break;
      case 44:
      case 57:
      case 58:
      case 62:
      case 86:
        r = new CarrierListResponse();
        break;
      case 63:
        r = new PriorityInfoResponse();
        break;
      case 67:
        r = new TariffZoneResponse();
        break;
      case 72:
        r = new StringFieldResponse(111);
        break;
      case 73:
        r = new StringFieldResponse(112);
        break;
      case 74:
        r = new StringFieldResponse(113);
        break;
      case 78:
      case 79:
        r = new StringFieldResponse(127);
        break;
      case 81:
        r = new StringFieldResponse(40);
        break;
      case 84:
        r = new TextNode();
        break;
      case 90:
        r = new StringFieldResponse(135);
        break;
      case 93:
        r = new StringFieldResponse(135);
        break;
      case 94:
        r = new StringFieldResponse(135);
        break;
      case 96:
      case 97:
      case 98:
      case 99:
      case 101:
      case 102:
      case 104:
      case 106:
        r = new TextNode();
        break;
      case 100:
        r = new TextNode();
        break;
      default:
        // Unlisted types are handled the same way, so an unknown type still yields its status and
        // error text.
        r = new BaseNode() {
          @Override
          void readBody() {}
        };
        break;
    }
    r.reader = reader;
    r.parse();
    return r;
  }

  /**
   * Must run after the last write*Attr call, since the count is taken from attrCount at this
   * moment.
   */
  public byte[] toBytes() {
    byte[] packet = buffer.toByteArray();
    // patch the packet length and the attribute count into the header
    int size = packet.length;
    // The length covers the whole packet, marker included, and goes into bytes 1 to 4 low byte
    // first; a 300-byte packet gives 44, 1, 0, 0.
    packet[1] = ((byte) size);
    packet[2] = ((byte) (size >> 8));
    packet[3] = ((byte) (size >> 16));
    packet[4] = ((byte) (size >> 24));
    // With four-byte ints, byte 15 is the attribute-count byte of the node header. Only the low
    // eight bits fit, so 256 attributes would read back as 0.
    packet[15] = ((byte) attrCount);
    return packet;
  }

  /**
   * Returns the id assigned in the constructor and written into the header.
   */
  public int getId() {
    return id;
  }
}
