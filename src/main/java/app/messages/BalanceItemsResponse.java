package app.messages;

import java.util.ArrayList;

import app.core.ParcelData;

public class BalanceItemsResponse extends BaseNode {

    public long totalBalance;
    public int itemCount;
    public ArrayList<ParcelData> items = new ArrayList<>();

    @Override
    void readBody() throws Exception {
        AttributeReader root1 = readNode(0);
        this.totalBalance = root1.getLong(10, 0);
        // itemCount is a separate field; the loop follows the root's childCount, so the two can
        // differ.
        this.itemCount = root1.getInt(65, 0);
        while (root1.childCount-- > 0) {
            AttributeReader node2 = readNode(0);
            ParcelData item = new ParcelData();
            item.name = node2.requireString(44);
            item.timestamp = node2.getLong(10, 0);
            item.count = node2.requireInt(65);
            items.add(item);
        }
    }

}
