/*
 * Reads a total and a count from the root node, then one child node per item into items in arrival
 * order. itemCount comes from the message, not from items.size(), so the two are not tied
 * together.
 */
package app.messages;

import java.util.ArrayList;

import app.core.ParcelData;

public class BalanceItemsResponse extends BaseNode {

    public long totalBalance;
    public int itemCount;
    public ArrayList<ParcelData> items = new ArrayList<>();

    @Override
    void readBody() throws Exception {
        AttributeReader root = readNode(0);
        this.totalBalance = root.getLong(10, 0);
        this.itemCount = root.getInt(65, 0);
        while (root.childCount-- > 0) {
            AttributeReader itemNode = readNode(0);
            ParcelData item = new ParcelData();
            item.name = itemNode.requireString(44);
            item.timestamp = itemNode.getLong(10, 0);
            item.count = itemNode.requireInt(65);
            items.add(item);
        }
    }

}
