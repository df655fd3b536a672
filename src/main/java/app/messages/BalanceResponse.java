package app.messages;

public class BalanceResponse extends AttributeStore {

    public String message;

    @Override
    void readBody() throws Exception {
        AttributeReader root1 = readNode(0);
        message = root1.requireString(4);
        // Reads one node of type 7 for each child the root reports. A repeated key overwrites the
        // earlier value in attributes.
        for (int n = 0; n < root1.childCount; n++) {
            AttributeReader child1 = readNode(7);
            String s = child1.requireString(2);
            Object o = child1.requireObject(40);
            attributes.put(s, o);
        }
    }

}
