/*
 * Reads a message string, then one key and value pair per child of the root into the inherited
 * attributes store; this loop leaves root.childCount unchanged.
 */
package app.messages;

public class BalanceResponse extends AttributeStore {

    public String message;

    @Override
    void readBody() throws Exception {
        AttributeReader root = readNode(0);
        message = root.requireString(4);
        for (int n = 0; n < root.childCount; n++) {
            AttributeReader entry = readNode(7);
            String s = entry.requireString(2);
            Object o = entry.requireObject(40);
            attributes.put(s, o);
        }
    }

}
