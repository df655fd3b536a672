/*
 * Reads one optional string from a node; when it is absent, text is an empty string.
 */
package app.messages;

public class TextResponse extends BaseNode {

    public String text = "";

    @Override
    void readBody() throws Exception {
        AttributeReader node = readNode(0);
        this.text = node.getString(2, "");
    }

}
