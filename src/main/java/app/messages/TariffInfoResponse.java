/*
 * Reads tariff fields from one node. Id and group are required, while name, limit and step fall
 * back to empty text or -1 when absent, matching their initial values.
 */
package app.messages;

public final class TariffInfoResponse extends BaseNode {

    public int tariffId = 0;
    public String tariffName = "";
    public int tariffGroup = 0;
    public int tariffLimit = -1;
    public int tariffStep = -1;

    @Override
    void readBody() throws Exception {
        AttributeReader tariff = readNode(0);
        this.tariffId = tariff.requireInt(7);
        this.tariffName = tariff.getString(2, "");
        this.tariffGroup = tariff.requireInt(19);
        this.tariffLimit = tariff.getInt(123, -1);
        this.tariffStep = tariff.getInt(129, -1);
    }

}
