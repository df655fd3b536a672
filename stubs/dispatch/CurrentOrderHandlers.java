// Stand-in for the dispatch server's current-order commands: status changes (16), the dispatcher
// cost (33), the call to the client (36), cost clarification (40), stops (88), the QR pay URL (94),
// the payment method (95) and refusals with a reason (103). Attr 23 is the order id in all of them.
package dispatch;

import dispatch.DispatchState.Account;
import dispatch.DispatchState.Order;
import dispatch.Handlers.Failure;

final class CurrentOrderHandlers {
  private CurrentOrderHandlers() {}

  private static Order mine(DispatchState s, Account a, Wire.Request r) throws Failure {
    Order o = s.order(r.root.integer(23, 0));
    if (o == null || !a.login.equals(o.driver)) throw new Failure(Handlers.ERR_NOT_FOUND, "Заказ не найден");
    return o;
  }

  // cmd 16 (3 = new status, 34 = stop index with status 3 or the driver's cost with 4/26) ->
  // CountNode: the status now stored; an order paid by QR (methods 4, 5, 7) completes as 26, waiting
  // for the payment.
  static Wire.Body status(DispatchState s, Account a, Wire.Request r) throws Failure {
    Order o = mine(s, a, r);
    o.status = r.root.integer(3, o.status);
    if (o.status == Order.DONE && (o.paymentMethod == 4 || o.paymentMethod == 5 || o.paymentMethod == 7)) o.status = 26;
    if (r.root.has(34) && o.status == 3) {
      o.stopIndex = r.root.integer(34, -1);
      if (o.stopIndex > 0 && o.stopIndex <= o.route.size())
        o.route.get(o.stopIndex - 1).end = System.currentTimeMillis(); // the trip goes on from the stop
    }
    if (r.root.has(34) && o.status != 3) o.cost = r.root.integer(34, o.cost);
    return new Wire.Body().node(0, 0, 3, o.status);
  }

  // cmd 33 -> IntResponse (34): the dispatcher's cost, the order's cost plus its stops' fee.
  static Wire.Body cost(DispatchState s, Account a, Wire.Request r) throws Failure {
    Order o = mine(s, a, r);
    return new Wire.Body().node(0, 0, 34, o.cost + o.stops * s.stopFee);
  }

  // cmd 36: the server allows the call to the client; the reply is the client app's go-ahead.
  static Wire.Body call(DispatchState s, Account a, Wire.Request r) throws Failure {
    mine(s, a, r).calls++;
    return null;
  }

  // cmd 40 (23 order id, 20 title, 22 text): the driver's taxi order with status 15
  // waits for the dispatcher.
  static Wire.Body clarify(DispatchState s, Account a) {
    for (Order o : s.orders) if (a.login.equals(o.driver) && o.status == 15) o.clarifyAsked = true;
    return null;
  }

  // cmd 88 (140 = point index, 21 = a new stop after that point, 41 = where, 34 = trip cost): the
  // driver stops at that point of the route (or at the new one, added to the route) from now.
  static Wire.Body stopover(DispatchState s, Account a, Wire.Request r) throws Failure {
    Order o = mine(s, a, r);
    boolean added = r.root.bool(21, false);
    int at = r.root.integer(140, -1) + (added ? 1 : 0);
    if (at < 1 || at > o.route.size() + (added ? 1 : 0)) throw new Failure(Handlers.ERR_NOT_FOUND, "Точка не найдена");
    if (added) {
      DispatchState.Stop stop = new DispatchState.Stop();
      stop.address = stop.position = r.root.str(41);
      o.route.add(at - 1, stop);
    }
    o.route.get(at - 1).start = System.currentTimeMillis();
    o.stops++;
    o.stopIndex = at;
    return null;
  }

  // cmd 94 (151 = payment method) -> StringFieldResponse(135): <PayUrl PayUrl="..."/>.
  static Wire.Body payUrl(DispatchState s, Account a, Wire.Request r) throws Failure {
    Order o = mine(s, a, r);
    o.paymentMethod = r.root.integer(151, 0);
    return new Wire.Body().node(0, 0, 135, "<PayUrl PayUrl=\"" + payUrlOf(o).replace("&", "&amp;") + "\"/>");
  }

  static String payUrlOf(Order o) {
    return "https://pay.stand-in.local/qr?order=" + o.id + "&method=" + o.paymentMethod + "&sum=" + o.cost;
  }

  // cmd 95 (151 = payment method): the order is paid in another way.
  static Wire.Body paymentMethod(DispatchState s, Account a, Wire.Request r) throws Failure {
    mine(s, a, r).paymentMethod = r.root.integer(151, 0);
    return null;
  }

  // cmd 103 (44 = reason, 40 = 1 when the refusal cancels the order): the driver gives the order up.
  static Wire.Body refuse(DispatchState s, Account a, Wire.Request r) throws Failure {
    Order o = mine(s, a, r);
    o.refuseReason = r.root.str(44);
    o.refusedBy.add(a.login);
    o.driver = null;
    o.status = r.root.integer(40, 0) == 1 ? 5 : 0;
    return null;
  }
}
