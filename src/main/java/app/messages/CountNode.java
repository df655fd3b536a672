/*
 * Reads one root node and takes its required attribute 3 as count.
 */
package app.messages;

public class CountNode extends BaseNode {

  public int count = 0;

  @Override
  void readBody() throws Exception {
    AttributeReader attBag = readNode(0);
    count = attBag.requireInt(3);
  }
}
