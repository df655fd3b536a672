/*
 * Reads a root node; name requires attribute 29, while 30 and 134 default to empty.
 */
package app.messages;

public class NameNode extends BaseNode {

  public String name, description, url;

  @Override
  void readBody() throws Exception {
    AttributeReader attBag = readNode(0);
    name = attBag.requireString(29);
    description = attBag.getString(30, "");
    url = attBag.getString(134, "");
  }
}
