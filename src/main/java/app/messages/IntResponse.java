package app.messages;

/**
 * респонсы для сообщений с единственным числовым полем (34)
 */
public class IntResponse extends BaseNode {

    /**
     * Stays -1 until a body is parsed. A missing field 34 throws.
     */
    public int value = -1;

    @Override
    void readBody() throws Exception {
        this.value = readNode(0).requireInt(34);
    }

}
