// Stand-in for the dispatch server's order creation and dispatcher reports: the message template
// the driver sends (cmd 13), the cities (= tariffs) an order can be in (cmd 72), address suggestions
// for what the driver types (cmd 73), one of the driver's orders to edit and pass on (cmd 74), and
// saving the order (cmd 75): a new one joins DispatchState.orders (a roadside order is the driver's
// own, taken at once; another one is public), an existing one is updated and handed back to the
// dispatcher.
package dispatch;

import dispatch.DispatchState.Account;
import dispatch.DispatchState.Address;
import dispatch.DispatchState.City;
import dispatch.DispatchState.Order;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

final class NewOrderHandlers {
  private NewOrderHandlers() {}

  /** cities.txt: [city id] name, address = street | house | letter (repeatable). */
  static void load(DispatchState s, Path dir) throws IOException {
    for (DataLoader.Section sec : DataLoader.read(dir.resolve("cities.txt"))) {
      List<Address> addresses = new ArrayList<>();
      for (String a : sec.all("address")) {
        String[] f = (a + "|||").split("\\|", -1);
        addresses.add(new Address(f[0].trim(), f[1].isBlank() ? 0 : Integer.parseInt(f[1].trim()), f[2].trim()));
      }
      s.cities.add(new City(Integer.parseInt(sec.name()), sec.get("name", sec.name()), addresses));
    }
  }

  // cmd 13 (27 order id, 20 title, 22 text) -> empty body: the report is kept for the dispatcher.
  static Wire.Body report(Account a, Wire.Request r) {
    DispatchState.Notice n = new DispatchState.Notice(r.root.integer(27, 0), r.root.str(20), r.root.str(22));
    a.reports.add(n);
    return null;
  }

  // cmd 72 -> StringFieldResponse(111): <Cities><City ID Name/>..</Cities>.
  static Wire.Body cities(DispatchState state) {
    StringBuilder x = new StringBuilder("<Cities>");
    for (City c : state.cities) x.append("<City ID=\"").append(c.id()).append("\" Name=\"").append(esc(c.name())).append("\"/>");
    return new Wire.Body().node(0, 0, 111, x.append("</Cities>").toString());
  }

  // cmd 73: attr 112 = <GetBestAddresses CityId PartOfAddress Phone/> -> StringFieldResponse(112):
  // <Addresses><Address Street House LHouse/>..</Addresses>, the city's addresses containing the
  // typed text (any case).
  static Wire.Body suggest(DispatchState state, Wire.Request r) throws Handlers.Failure {
    Element q = parse(r.root.str(112));
    String part = q.getAttribute("PartOfAddress").trim().toLowerCase();
    StringBuilder x = new StringBuilder("<Addresses>");
    for (City c : state.cities)
      if (String.valueOf(c.id()).equals(q.getAttribute("CityId")))
        for (Address a : c.addresses())
          if (a.text().toLowerCase().contains(part)) address(x, "Address", a);
    return new Wire.Body().node(0, 0, 112, x.append("</Addresses>").toString());
  }

  // cmd 74 (attr 23 = order id) -> StringFieldResponse(113): the driver's order as a Declaration.
  static Wire.Body declaration(DispatchState state, Account a, Wire.Request r) throws Handlers.Failure {
    Order o = state.order(r.root.integer(23, 0));
    if (o == null || !a.login.equals(o.driver)) throw new Handlers.Failure(Handlers.ERR_NOT_FOUND, "Заказ не найден");
    StringBuilder x = new StringBuilder("<Declaration ID=\"").append(o.id).append("\" Phone=\"").append(esc(o.phone))
        .append("\" FromCity=\"").append(o.fromCity).append("\" ToCity=\"").append(o.toCity)
        .append("\" Comment=\"").append(esc(o.comment)).append("\" Entrance=\"").append(esc(o.entrance)).append("\">");
    address(x, "FromAddress", o.fromAddress != null ? o.fromAddress : Address.of(o.from));
    address(x, "ToAddress", o.toAddress != null ? o.toAddress : Address.of(o.to));
    return new Wire.Body().node(0, 0, 113, x.append("</Declaration>").toString());
  }

  // cmd 75: attr 113 = <Declaration ID Phone FromCity ToCity Entrance Comment Roadside><FromAddress
  // Street House LHouse/><ToAddress ../></Declaration> -> empty body. ID 0 creates the order.
  static Wire.Body save(DispatchState state, Account a, Wire.Request r) throws Handlers.Failure {
    Element d = parse(r.root.str(113));
    int id = Integer.parseInt(d.getAttribute("ID"));
    Order o;
    if (id == 0) {
      o = new Order();
      for (Order x : state.orders) o.id = Math.max(o.id, x.id);
      o.id++;
      o.roadside = "1".equals(d.getAttribute("Roadside"));
      o.driver = o.roadside ? a.login : null;
      o.status = o.roadside ? 1 : 0;
      state.orders.add(o);
    } else {
      o = state.order(id);
      if (o == null || !a.login.equals(o.driver)) throw new Handlers.Failure(Handlers.ERR_NOT_FOUND, "Заказ не найден");
      o.driver = null;
      o.status = 0;
    }
    o.phone = d.getAttribute("Phone");
    o.fromCity = Integer.parseInt(d.getAttribute("FromCity"));
    o.toCity = Integer.parseInt(d.getAttribute("ToCity"));
    o.entrance = d.getAttribute("Entrance");
    o.comment = d.getAttribute("Comment");
    o.fromAddress = address((Element) d.getElementsByTagName("FromAddress").item(0));
    o.toAddress = address((Element) d.getElementsByTagName("ToAddress").item(0));
    o.from = o.fromAddress.text();
    o.to = o.toAddress.text();
    return null;
  }

  private static Address address(Element e) throws Handlers.Failure {
    if (e == null) throw new Handlers.Failure(Handlers.ERR_FAILED, "Неверный заказ: нет адреса");
    String house = e.getAttribute("House");
    return new Address(e.getAttribute("Street"), house.isEmpty() ? 0 : Integer.parseInt(house), e.getAttribute("LHouse"));
  }

  private static void address(StringBuilder x, String tag, Address a) {
    x.append('<').append(tag).append(" Street=\"").append(esc(a.street())).append("\" House=\"").append(a.house())
        .append("\" LHouse=\"").append(esc(a.letter())).append("\"/>");
  }

  private static Element parse(String xml) throws Handlers.Failure {
    try {
      return Handlers.parseXml(xml);
    } catch (Exception e) {
      throw new Handlers.Failure(Handlers.ERR_FAILED, "Неверный запрос: " + e.getMessage());
    }
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
