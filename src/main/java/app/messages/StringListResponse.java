/*
 * Reads one string array from the root node into strings; a missing field gives an empty list, and
 * the copy makes it resizable.
 */
package app.messages;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * список строк
 */
public class StringListResponse extends BaseNode {

    public ArrayList<String> strings = new ArrayList<>();

    @Override
    void readBody() throws Exception {
        AttributeReader root = readNode(0);
        this.strings = new ArrayList<>(Arrays.asList(root.getStringArray(64, new String[0])));
    }

}
