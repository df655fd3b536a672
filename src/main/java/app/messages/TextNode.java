/*
 * Reads one root node and requires attribute 135 as text.
 */
package app.messages;

public class TextNode extends BaseNode {

  public String text = "";

  @Override
  void readBody() throws Exception {
    AttributeReader node = readNode(0);
    text = node.requireString(135);
  }
}
