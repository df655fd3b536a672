/*
 * Reads a required zone name and zone code from one node into the two public fields.
 */
package app.messages;

public class ZoneInfoResponse extends BaseNode {

    /**
     * код зоны
     */
    public int zoneCode;
    /**
     * имя зоны
     */
    public String zoneName;

    @Override
    void readBody() throws Exception {
        AttributeReader node = readNode(0);
        this.zoneName = node.requireString(29);
        this.zoneCode = node.requireInt(26);
    }

}
