package app.messages;

import java.util.ArrayList;

import app.core.AppLog;
import app.core.NamedItem;

public class StreetListResponse extends BaseNode {

    public int streetCount;
    public long streetTime;
    public int[] streetIds;
    public ArrayList<NamedItem> streets = new ArrayList<>();

    @Override
    void readBody() throws Exception {
        AppLog.debug(this, "Parse streets: ");
        AttributeReader root1 = readNode(0);
        // streetCount is required and read on its own; the number of street nodes comes from
        // childCount.
        this.streetCount = root1.requireInt(71);
        this.streetTime = root1.getLong(10, 0);
        this.streetIds = root1.getIntArray(62, new int[0]);

        while (root1.childCount-- > 0) {
            AttributeReader number2 = readNode(0);
            NamedItem namedItem = new NamedItem();
            namedItem.code = number2.requireInt(1);
            namedItem.label = number2.requireString(2);
            streets.add(namedItem);
        }

    }

}
