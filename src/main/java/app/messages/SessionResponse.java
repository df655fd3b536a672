/*
 * Reads one node and discards it, then reads the result code and the required session token from
 * the next type-1 node.
 */
package app.messages;

public final class SessionResponse extends AttributeStore {

    public int resultCode = 0;
    public String sessionToken;

    @Override
    void readBody() throws Exception {
        readNode(0);
        AttributeReader session = readNode(1);
        this.resultCode = session.getInt(71, 0);
        this.sessionToken = session.requireString(61);
    }
}
