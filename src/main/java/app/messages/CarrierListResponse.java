/*
 * Reads one string array from the root node into items; a missing field gives an empty list, and
 * the copy makes it resizable.
 */
package app.messages;

import java.util.ArrayList;
import java.util.Arrays;

public class CarrierListResponse extends BaseNode {

    public ArrayList<String> items = new ArrayList<>();

    @Override
    void readBody() throws Exception {
        AttributeReader root = readNode(0);
        items = new ArrayList<>(Arrays.asList(root.getStringArray(64, new String[0])));
    }

}
