/*
 * Reads one integer array from the root node into values; when the field is absent, values becomes
 * an empty array, not null.
 */
package app.messages;

/**
 * массив числовых значений
 */
public class IntArrayResponse extends BaseNode {

    /**
     * буфер с данными
     */
    public int[] values;

    @Override
    void readBody() throws Exception {
        AttributeReader node = readNode(0);
        this.values = node.getIntArray(62, new int[0]);
    }

}
