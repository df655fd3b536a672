/*
 * Reads two optional integers from one node into the rounding fields; both stay 0 when the server
 * omits them.
 */
package app.messages;

public class RoundingResponse extends BaseNode {

    public int roundEnabled = 0;
    public int roundStep = 0;

    @Override
    void readBody() throws Exception {
        AttributeReader node = readNode(0);
        this.roundEnabled = node.getInt(6, 0);
        this.roundStep = node.getInt(49, 0);
    }

}
