package app.messages;

public final class ObjectNode extends AttributeStore {

  public int kind = 0;
  public String title;
  public int width = 0;
  public int height = 0;
  public int depth = 0;
  public int count = 0;
  public int mode = 0;

  @Override
  void readBody() throws Exception {
    // Nodes must be read in wire order (0, 1, 5, 0, then 7 per child); any other type at a step
    // makes readNode throw.
    readNode(0);
    AttributeReader attBag = readNode(1);
    width = attBag.requireInt(1);
    height = attBag.requireInt(3);
    // Depth, title and mode are optional; width, height and count are required and fail the parse
    // when absent.
    depth = attBag.getInt(158, 0);
    count = attBag.requireInt(6);
    title = attBag.getString(61, null);
    mode = attBag.getInt(71, 0);

    AttributeReader objTypeBag = readNode(5);
    kind = objTypeBag.requireInt(1);

    AttributeReader objAtts = readNode(0);
    // The child count comes from the header of the last node-0 bag. A repeated key overwrites the
    // earlier value.
    for (int i = 0; i < objAtts.childCount; i++) {
      AttributeReader attBag_ = readNode(7);
      String entryKey = attBag_.requireString(2);
      Object entryValue = attBag_.requireObject(40);
      attributes.put(entryKey, entryValue);
    }
  }
}
