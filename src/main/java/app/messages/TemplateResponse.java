/*
 * Reads message templates as one type-6 child of the root per template, keeping only title and
 * text, in arrival order.
 */
package app.messages;

import java.util.Vector;

import app.core.AppLog;
import app.core.OrderEvent;

public class TemplateResponse extends BaseNode {

    /**
     * список шаблонов
     */
    public Vector<OrderEvent> templates = new Vector<>();

    @Override
    void readBody() throws Exception {
        AppLog.debug(this, "Parse message template: ");
        AttributeReader root = readNode(0);
        while (root.childCount-- > 0) {
            AttributeReader item = readNode(6);
            OrderEvent orderEvent = new OrderEvent();
            // Both fields are required; the other OrderEvent fields keep their defaults.
            orderEvent.title = item.requireString(20);
            orderEvent.text = item.requireString(22);
            templates.addElement(orderEvent);
        }
    }

}
