package app.messages;

public class TextNode extends BaseNode {

  public String text = "";

  @Override
  void readBody() throws Exception {
    // Attribute 135 is required; a missing one throws, and text keeps its "" default.
    AttributeReader en = readNode(0);
    text = en.requireString(135);
  }
}
