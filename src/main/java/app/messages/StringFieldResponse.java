package app.messages;

/**
 * респонсы для сообщений с единственным полем строкового типа
 */
public class StringFieldResponse extends BaseNode {

    /**
     * буфер данных
     */
    public String value = "";

    /**
     * @param fieldId код значения
     */
    public StringFieldResponse(int fieldId) {
        // The caller chooses which field key holds the single string. A missing value throws.
        this.fieldId = fieldId;
    }

    public int fieldId;

    @Override
    void readBody() throws Exception {
        AttributeReader item = readNode(0);
        this.value = item.requireString(this.fieldId);
    }

}
