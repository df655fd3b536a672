/*
 * Has no body fields, so readBody reads nothing and is left empty.
 */
package app.messages;

public class AckResponse extends BaseNode {

    @Override
    void readBody() {
    }

}
