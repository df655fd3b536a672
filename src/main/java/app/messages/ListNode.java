/*
 * Reads a root node and copies its required attribute 17 into the shared
 * TaxiApplication.orderState. It then decodes one type-6 child per childCount into an OrderEvent.
 * A missing required attribute throws, leaving entries with only the events read before it.
 */
package app.messages;

import app.core.OrderEvent;
import app.core.TaxiApplication;
import java.util.Vector;

public class ListNode extends BaseNode {

  public Vector<OrderEvent> entries = new Vector<>();

  @Override
  void readBody() throws Exception {
    AttributeReader attBag = readNode(0);
    TaxiApplication.orderState.stateCode = attBag.requireInt(17);

    int count = attBag.childCount;
    while (count-- > 0) {
      AttributeReader eventBag = readNode(6);
      OrderEvent event = new OrderEvent();
      event.orderId = eventBag.requireInt(1);
      event.title = eventBag.requireString(20);
      event.alert = eventBag.requireBoolean(21);
      event.details = eventBag.requireString(10);
      event.text = eventBag.requireString(22);
      event.eventType = eventBag.getInt(77, 0);
      event.status = eventBag.getInt(23, 0);
      entries.addElement(event);
    }
  }
}
