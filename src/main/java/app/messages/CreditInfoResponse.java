/*
 * Reads three required integers from a single node into the credit fields, which stay 0 until
 * readBody assigns them.
 */
package app.messages;

import app.core.AppLog;

public class CreditInfoResponse extends BaseNode {

    public int creditLimit = 0;
    public int creditUsed = 0;
    public int creditAvailable = 0;

    @Override
    void readBody() throws Exception {
        AppLog.debug(this, "GetCreditInfoResponce ");
        AttributeReader node = readNode(0);
        this.creditLimit = node.requireInt(40);
        this.creditUsed = node.requireInt(34);
        this.creditAvailable = node.requireInt(24);
    }

}
