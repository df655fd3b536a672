/*
 * Reads a street count, a timestamp and an id array from the root node, then one child node per
 * street into streets as code and label pairs. streetCount comes from the message and is not tied
 * to streets.size().
 */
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
        AttributeReader root = readNode(0);
        this.streetCount = root.requireInt(71);
        this.streetTime = root.getLong(10, 0);
        // An empty array, not null, when field 62 is absent.
        this.streetIds = root.getIntArray(62, new int[0]);

        while (root.childCount-- > 0) {
            AttributeReader street = readNode(0);
            NamedItem namedItem = new NamedItem();
            namedItem.code = street.requireInt(1);
            namedItem.label = street.requireString(2);
            streets.add(namedItem);
        }

    }

}
