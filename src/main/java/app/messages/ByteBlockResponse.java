package app.messages;

/**
 * класс для чтения бинарных данных
 */
public class ByteBlockResponse extends BaseNode {

    /**
     * код блока данных
     */
    public int blockId;
    /**
     * флаг блока
     */
    public boolean blockFlag;
    /**
     * буфер блока данных
     */
    public byte[] blockData;

    @Override
    void readBody() throws Exception {
        // All three fields are required; a message without any of them throws.
        AttributeReader node = readNode(0);
        this.blockId = node.requireInt(25);
        this.blockFlag = node.requireBoolean(36);
        this.blockData = node.requireBytes(31);
    }

}
