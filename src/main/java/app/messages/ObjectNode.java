/*
 * Reads a root node that it discards, then a type-1 node for the scalar fields, then a type-5 node
 * for flags. A final root node's type-7 children each add attribute 2 as the key and attribute 40,
 * of any tag, as the value to the inherited map.
 */
package app.messages;

public final class ObjectNode extends AttributeStore {

  public int flags = 0;
  public String tariffName;
  public int queueSize = 0;
  public int driverStatus = 0;
  public int tariffStatus = 0;
  public int standId = 0;
  public int tariffId = 0;

  @Override
  void readBody() throws Exception {
    readNode(0);
    AttributeReader attBag = readNode(1);
    queueSize = attBag.requireInt(1);
    driverStatus = attBag.requireInt(3);
    tariffStatus = attBag.getInt(158, 0);
    standId = attBag.requireInt(6);
    tariffName = attBag.getString(61, null);
    tariffId = attBag.getInt(71, 0);

    AttributeReader objTypeBag = readNode(5);
    flags = objTypeBag.requireInt(1);

    AttributeReader objAtts = readNode(0);
    for (int i = 0; i < objAtts.childCount; i++) {
      AttributeReader entryBag = readNode(7);
      String entryKey = entryBag.requireString(2);
      Object entryValue = entryBag.requireObject(40);
      attributes.put(entryKey, entryValue);
    }
  }
}
