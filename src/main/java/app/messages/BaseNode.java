/*
 * Decodes one reply from a PacketBuffer, which the caller must assign to reader before parse runs.
 * parse reads the reply type byte and then a status. Only when the status code is zero does it
 * hand over to the subclass's readBody, which pulls typed nodes through readNode.
 */
package app.messages;

import java.io.UnsupportedEncodingException;
import net.renvatec.PacketBuffer;

public abstract class BaseNode {

  public int type = 0;
  public int code = 0;
  public String error;
  protected PacketBuffer reader = null;

  /**
   * A zero code ends the status. Otherwise a format byte selects a CP1251 or a UTF-8 message, and
   * any other format stores a fixed message instead of reading further.
   */
  private void readStatus() throws UnsupportedEncodingException {
    code = reader.readUnsignedByte();
    if (code == 0) {
      return;
    }
    int statusType = reader.readUnsignedByte();
    switch (statusType) {
      case 2:
        error = reader.readCp1251String();
        break;
      case 10:
        error = reader.readUtf8String();
        break;
      default:
        error = "Неизвестный формат сообщения об ошибке";
    }
  }

  /**
   * Reads a node header (a type byte, an attribute-count byte and a child-count short), then
   * exactly that many attributes. Each attribute is an id byte, a tag byte and a value whose form
   * depends on the tag; the tags match those NodeWriter writes. Children stay in the stream for
   * the caller to read. A wrong node type or an unknown tag throws with the reader left mid-node.
   */
  protected AttributeReader readNode(int nodeType) throws Exception {
    AttributeReader bag = new AttributeReader();
    bag.type = reader.readUnsignedByte();
    if (bag.type != nodeType) {
      throw new Exception("Invalid node type=" + bag.type + ". Expected " + nodeType);
    }
    bag.attrCount = reader.readUnsignedByte();
    bag.childCount = reader.readUnsignedShort();

    for (int i = 0; i < bag.attrCount; i++) {
      int id = reader.readUnsignedByte();
      int attType = reader.readUnsignedByte();
      switch (attType) {
        case 1:
          bag.attributes.put(id, reader.readInt());
          break;
        case 2:
          bag.attributes.put(id, reader.readCp1251String());
          break;
        case 3:
          bag.attributes.put(id, reader.readUnsignedByte() != 0);
          break;
        case 4:
          bag.attributes.put(id, reader.readByteArray());
          break;
        case 5:
          bag.attributes.put(id, reader.readDouble());
          break;
        case 6:
          bag.attributes.put(id, reader.readLong());
          break;
        case 7:
          bag.attributes.put(id, reader.readIntArray());
          break;
        case 8:
          bag.attributes.put(id, reader.readCp1251StringArray());
          break;
        case 9:
          bag.attributes.put(id, reader.readUtf8());
          break;
        case 10:
          bag.attributes.put(id, reader.readUtf8String());
          break;
        case 11:
          bag.attributes.put(id, reader.readUtf8StringArray());
          break;
        default:
          throw new Exception("Unknown attribute type=" + attType);
      }
    }
    return bag;
  }

  public boolean hasError() {
    return code != 0;
  }

  void parse() throws Exception {
    type = reader.readUnsignedByte();
    readStatus();
    if (hasError()) {
      return;
    }
    readBody();
  }

  abstract void readBody() throws Exception;
}
