// Stand-in for the dispatch server's command processing: computes the reply to each driver-app
// request from the DispatchState and the request itself (reply layouts: protocol.md §3.2-3.3 and
// the client's decoder chosen by NodeWriter.decodeNode for that command). Exactly one reply frame
// per request; commands without a handler get status 0 and an empty body.
package dispatch;

import dispatch.DispatchState.Account;
import dispatch.DispatchState.Order;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Handlers {
  /** Error codes. The client treats 12 (wipe credentials), 50 and 201 (reconnect) specially. */
  static final int ERR_FAILED = 1, ERR_BAD_LOGIN = 3, ERR_NOT_FOUND = 4, ERR_TOKEN = 12, ERR_NO_SESSION = 201;
  static final String BAD_LOGIN = "Неверный логин или пароль";

  /** One TCP connection; {@code login} is set by a successful cmd 2. */
  static final class Session {
    final int connection;
    String login;
    Session(int connection) { this.connection = connection; }
  }

  /** An error reply: status code + text. */
  static final class Failure extends Exception {
    private static final long serialVersionUID = 1L;
    final int code;
    Failure(int code, String text) { super(text); this.code = code; }
  }

  private final DispatchState state;

  Handlers(DispatchState state) { this.state = state; }

  /** Computes the reply frame; the caller holds the state's monitor. */
  byte[] handle(Session s, Wire.Request r) {
    try {
      Wire.Body body = switch (r.cmd) {
        case 1 -> settings(state.account(s.login));
        case 2 -> login(s, r);
        case 3 -> FinanceHandlers.balance(state, account(s, r));
        case 4 -> shiftState(s, r);
        case 5 -> regions();
        case 6 -> selectStand(s, r);
        case 9 -> status(s, r);
        case 11 -> takeOrder(s, r);
        case 12 -> templates();
        case 13 -> NewOrderHandlers.report(account(s, r), r);
        case 14 -> ChatHandlers.messages(account(s, r), r);
        case 15 -> acknowledge(s, r);
        case 16 -> CurrentOrderHandlers.status(state, account(s, r), r);
        case 25 -> hello();
        case 33 -> CurrentOrderHandlers.cost(state, account(s, r), r);
        case 36 -> CurrentOrderHandlers.call(state, account(s, r), r);
        case 40 -> CurrentOrderHandlers.clarify(state, account(s, r));
        case 42 -> SettingsHandlers.areas(account(s, r));
        case 43 -> SettingsHandlers.setAreas(state, account(s, r), r);
        case 44 -> OtherVersionHandlers.foremanStatistics(state);
        case 45 -> leaderboard();
        case 46 -> FinanceHandlers.driverByPhone(state, r);
        case 47 -> FinanceHandlers.transfer(state, account(s, r), r);
        case 48 -> FinanceHandlers.history(account(s, r));
        case 49 -> FinanceHandlers.takeCredit(account(s, r));
        case 50 -> FinanceHandlers.creditInfo(account(s, r));
        case 52 -> OtherVersionHandlers.timeTable(state, account(s, r));
        case 53 -> OtherVersionHandlers.saveTimeTable(state, account(s, r), r);
        case 54 -> OtherVersionHandlers.wantedAddress(state, account(s, r), r);
        case 55 -> streets(account(s, r));
        case 57 -> OtherVersionHandlers.driversTimetable(state);
        case 58 -> OtherVersionHandlers.relationStatistics(account(s, r));
        case 59, 60 -> OtherVersionHandlers.invite(account(s, r), r);
        case 62 -> FinanceHandlers.standDrivers(state);
        case 67 -> TripHandlers.zones(state);
        case 68 -> arrivalTime(s, r);
        case 71 -> answer(s, r);
        case 72 -> NewOrderHandlers.cities(state);
        case 73 -> NewOrderHandlers.suggest(state, r);
        case 74 -> NewOrderHandlers.declaration(state, account(s, r), r);
        case 75 -> NewOrderHandlers.save(state, account(s, r), r);
        case 78 -> ChatHandlers.history(state, account(s, r), r);
        case 79 -> ChatHandlers.older(state, account(s, r), r);
        case 81 -> HiringHandlers.chunk(state, account(s, r), r);
        case 83 -> PaymentHandlers.chatOrPayment(state, account(s, r), r);
        case 84 -> PaymentHandlers.cards(state, account(s, r), r);
        case 85 -> FinanceHandlers.buyUnlimit(state, account(s, r), r);
        case 86 -> corpInfoSection(r);
        case 88 -> CurrentOrderHandlers.stopover(state, account(s, r), r);
        case 89 -> refuseOrder(s, r);
        case 90 -> MonitoringHandlers.positions(state);
        case 91 -> SettingsHandlers.saveDriverSettings(account(s, r), r);
        case 93 -> ShiftHandlers.plannedWork(account(s, r));
        case 94 -> CurrentOrderHandlers.payUrl(state, account(s, r), r);
        case 95 -> CurrentOrderHandlers.paymentMethod(state, account(s, r), r);
        case 96 -> FinanceHandlers.income(account(s, r), r);
        case 98 -> ShiftHandlers.orderServices(state, account(s, r), r);
        case 103 -> CurrentOrderHandlers.refuse(state, account(s, r), r);
        case 106 -> ShiftHandlers.workParams(state, account(s, r));
        case 107 -> startWork(s, r);
        default -> null;
      };
      return Wire.reply(r.id, r.cmd, body);
    } catch (Failure f) {
      return Wire.error(r.id, r.cmd, f.code, f.getMessage());
    } catch (RuntimeException e) {
      return Wire.error(r.id, r.cmd, ERR_FAILED, "Ошибка сервера: " + e);
    }
  }

  /** The session's driver: the one logged in on this connection, else the one whose id is the header's topId. */
  private Account account(Session s, Wire.Request r) throws Failure {
    Account a = state.account(s.login);
    if (a == null && r.topId != 0) a = state.accountById(r.topId);
    if (a == null) throw new Failure(ERR_NO_SESSION, "Сессия не найдена, войдите снова");
    a.lastSeen = System.currentTimeMillis();
    return a;
  }

  /** Appends node(7){2 key; 40 value} per entry (BalanceResponse / ObjectNode string maps). */
  private static void map(Wire.Body b, Map<String, Object> m) {
    m.forEach((k, v) -> b.node(7, 0, 2, k, 40, v));
  }

  // cmd 25 -> NameNode: 29 minimum app version ("" = no update), 134 server version (>= 7.0.0.2273 = UTF-8 strings).
  private Wire.Body hello() {
    return new Wire.Body().node(0, 0, 29, state.minAppVersion, 134, state.serverVersion);
  }

  // cmd 2 -> ObjectNode: node(0), node(1){1,3,158,6,61,71}, node(5){1}, node(0)+N x node(7) map.
  // node(1).1 and node(5).1 both carry the account id: the client takes them as queuePos (attr 14)
  // and loginFlags (header topId), and pings only while loginFlags != 0 (protocol.md §3.2).
  private Wire.Body login(Session s, Wire.Request r) throws Failure {
    String credo = r.root.str(145);
    Account a = null;
    if (credo != null && !credo.isEmpty()) {
      for (Account x : state.accounts.values()) if (credo.equals(x.credo)) a = x;
      if (a == null) throw new Failure(ERR_TOKEN, "Ключ входа устарел, войдите по логину и паролю");
    } else {
      a = state.account(r.root.str(2));
      if (a != null && !a.password.equals(r.root.str(5))) a = null;
    }
    if (a == null) throw new Failure(ERR_BAD_LOGIN, BAD_LOGIN);
    s.login = a.login;
    a.logins++;
    a.lastSeen = System.currentTimeMillis();

    Map<String, Object> m = new LinkedHashMap<>(a.flags);
    m.put("lastChatMessageId", a.lastChatId);
    m.put("tariff_status", a.tariffStatus); // DriverState overwrites tariffStatus with this key
    m.putIfAbsent("corp_info_section_names", state.corpInfo.keySet().toArray(new String[0]));
    if (a.breakUntil != 0) m.put("max_end_break_time", a.breakUntil);
    Wire.Body b = new Wire.Body()
        .node(0, 0)
        .node(1, 0, 1, a.id, 3, a.status, 158, a.tariffStatus, 6, a.standId, 61, a.tariffName, 71, a.tariffId)
        .node(5, 0, 1, a.id)
        .node(0, m.size());
    map(b, m);
    return b;
  }

  // cmd 1 -> BalanceResponse: node(0){4 dispatcher phone} + N x node(7) settings map.
  private Wire.Body settings(Account a) {
    Map<String, Object> m = new LinkedHashMap<>(state.settings);
    if (a != null && a.driverSettings != null) m.put("driver_custom_settings", a.driverSettings);
    m.put("server_time", System.currentTimeMillis());
    FinanceHandlers.addUnlimitLists(state, m);
    Wire.Body b = new Wire.Body().node(0, m.size(), 4, state.dispatcherPhone);
    map(b, m);
    return b;
  }

  // cmd 5 -> SegmentListResponse: node(0)+R x (node(2){1 region id; 2 name}+S x node(3){1 stand id; 2 name}).
  private Wire.Body regions() {
    Wire.Body b = new Wire.Body().node(0, state.regions.size());
    for (DispatchState.Region g : state.regions) {
      b.node(2, g.stands.size(), 1, g.id, 2, g.name);
      for (DispatchState.Stand st : g.stands) b.node(3, 0, 1, st.id, 2, st.name);
    }
    return b;
  }

  // cmd 12 -> TemplateResponse: node(0)+N x node(6){20 title; 22 text}.
  private Wire.Body templates() {
    Wire.Body b = new Wire.Body().node(0, state.templates.size());
    for (DispatchState.Template t : state.templates) b.node(6, 0, 20, t.title(), 22, t.text());
    return b;
  }

  // cmd 55 -> StreetListResponse: node(0){71 city = the driver's tariff id, under which the client
  // stores the streets; 10 version; 62 all street ids (the client drops the others)}+N x node(0){1 id; 2 name}.
  private Wire.Body streets(Account a) {
    int[] ids = state.streets.stream().mapToInt(DispatchState.Street::id).toArray();
    Wire.Body b = new Wire.Body().node(0, state.streets.size(), 71, a.tariffId, 10, state.streetsVersion, 62, ids);
    for (DispatchState.Street st : state.streets) b.node(0, 0, 1, st.id(), 2, st.name());
    return b;
  }

  // cmd 45 -> StringListResponse: node(0){64 String[]}: the drivers ranked by orders done, then by bonus.
  private Wire.Body leaderboard() {
    List<Account> drivers = new ArrayList<>(state.accounts.values());
    Map<String, Integer> done = new LinkedHashMap<>();
    for (Account a : drivers) done.put(a.login, 0);
    for (Order o : state.orders) if (o.status == Order.DONE && o.driver != null) done.merge(o.driver, 1, Integer::sum);
    drivers.sort((x, y) -> done.get(x.login).equals(done.get(y.login)) ? y.bonus - x.bonus : done.get(y.login) - done.get(x.login));
    String[] lines = new String[drivers.size()];
    for (int i = 0; i < lines.length; i++)
      lines[i] = (i + 1) + ". " + drivers.get(i).name + " (" + drivers.get(i).code + "): " + done.get(drivers.get(i).login);
    return new Wire.Body().node(0, 0, 64, lines);
  }

  // cmd 86 (attr 2 = section name) -> CarrierListResponse: node(0){64 [caption, text]}.
  private Wire.Body corpInfoSection(Wire.Request r) throws Failure {
    DispatchState.CorpSection c = state.corpInfo.get(r.root.str(2));
    if (c == null) throw new Failure(ERR_NOT_FOUND, "Раздел не найден: " + r.root.str(2));
    return new Wire.Body().node(0, 0, 64, new String[] {c.caption(), c.text()});
  }

  // cmd 6 (attr 6 = stand id) -> AckResponse: the driver now stands there.
  private Wire.Body selectStand(Session s, Wire.Request r) throws Failure {
    Account a = account(s, r);
    int stand = r.root.integer(6, 0);
    if (state.stand(stand) == null) throw new Failure(ERR_NOT_FOUND, "Стоянка не найдена");
    a.standId = stand;
    return null;
  }

  // cmd 11 (attr 23 = order id, 24 = minutes to the pickup, 0 = none) -> HeartbeatResponse: the
  // order becomes the driver's (a preorder stays a free one of his, a city order is taken: status 1).
  private Wire.Body takeOrder(Session s, Wire.Request r) throws Failure {
    Account a = account(s, r);
    Order o = state.order(r.root.integer(23, 0));
    boolean mine = o != null && a.login.equals(o.driver);
    if (o == null || !(o.isFree() && (o.driver == null || mine) || mine && (o.isOffered() || o.isAssigned())))
      throw new Failure(ERR_FAILED, "Заказ уже взят другим водителем");
    o.driver = a.login;
    o.minutes = r.root.integer(24, 0);
    if (o.kind != 1 || !o.isFree()) o.status = 1;
    return null;
  }

  // cmd 89 (attr 23 = order id, 140 = 5 refuse): an order offered or assigned to the driver, or
  // taken by him, goes back to the free list.
  private Wire.Body refuseOrder(Session s, Wire.Request r) throws Failure {
    Account a = account(s, r);
    Order o = state.order(r.root.integer(23, 0));
    if (o == null || !a.login.equals(o.driver)) throw new Failure(ERR_NOT_FOUND, "Заказ не найден");
    o.driver = null;
    o.status = 0;
    o.refusedBy.add(a.login);
    return null;
  }

  // cmd 68 (attr 23 = order id, 24 = minutes): when the driver will be at the pickup.
  private Wire.Body arrivalTime(Session s, Wire.Request r) throws Failure {
    Account a = account(s, r);
    Order o = state.order(r.root.integer(23, 0));
    if (o == null || !a.login.equals(o.driver)) throw new Failure(ERR_NOT_FOUND, "Заказ не найден");
    o.minutes = r.root.integer(24, 0);
    return null;
  }

  // cmd 15 (attr 27 = notice id): the driver has read the notice.
  private Wire.Body acknowledge(Session s, Wire.Request r) throws Failure {
    account(s, r).readNotices.add(r.root.integer(27, 0));
    return null;
  }

  // cmd 71 (attr 23 = the notice's status, 109 = yes): the driver's answer to a yes/no notice.
  private Wire.Body answer(Session s, Wire.Request r) throws Failure {
    account(s, r).answers.put(r.root.integer(23, 0), r.root.bool(109, false));
    return null;
  }

  // cmd 4 (attr 3 = new driver status 0 off / 1 working / 2 break, attr 150 = break end, ms).
  // Values outside 0..2 (requestOrder(id) uses the same command) change nothing. A shift start
  // (status 1 with attr 150 = planned end, ms) also records 160 (prolong the status) and 157 (services).
  private Wire.Body shiftState(Session s, Wire.Request r) throws Failure {
    Account a = account(s, r);
    int op = r.root.integer(3, -1);
    if (op >= 0 && op <= 2) {
      a.status = op;
      a.breakUntil = op == 2 ? r.root.longValue(150, 0) : 0;
    }
    if (op == 1 && r.root.longValue(150, 0) != 0) {
      a.plannedEnd = r.root.longValue(150, 0);
      a.prolongate = r.root.bool(160, false);
      a.services = r.root.ints(157);
    }
    return shiftBody(a);
  }

  // cmd 107: attr 40 = <StartWork PlannedEndTime ProlongateStatus><AddServices><S Id/>..</AddServices>
  // [<Unlimit Name Cost ../>]</StartWork>; an Unlimit is paid for before the shift starts.
  private Wire.Body startWork(Session s, Wire.Request r) throws Failure {
    Account a = account(s, r);
    Element root;
    try {
      root = parseXml(r.root.str(40));
    } catch (Exception e) {
      throw new Failure(ERR_FAILED, "Неверный запрос начала смены");
    }
    NodeList unlimit = root.getElementsByTagName("Unlimit");
    if (unlimit.getLength() > 0) ShiftHandlers.buyUnlimit(state, a, (Element) unlimit.item(0));
    String end = root.getAttribute("PlannedEndTime");
    a.plannedEnd = end.isEmpty() ? 0 : Long.parseLong(end);
    a.prolongate = "1".equals(root.getAttribute("ProlongateStatus"));
    NodeList ss = root.getElementsByTagName("S");
    a.services = new int[ss.getLength()];
    for (int i = 0; i < a.services.length; i++) a.services[i] = Integer.parseInt(((Element) ss.item(i)).getAttribute("Id"));
    a.status = 1;
    a.breakUntil = 0;
    return shiftBody(a);
  }

  // Replies 4 and 107: node(0){3 driver status; 158 tariff status; 50 break end (long)}, as
  // TripInfoResponse reads it for DriverState (driverStatus, tariffStatus, breakTimeLimit); the
  // client reads no body for 107, extra body bytes are ignored.
  private static Wire.Body shiftBody(Account a) {
    return new Wire.Body().node(0, 0, 3, a.status, 158, a.tariffStatus, 50, a.breakUntil);
  }

  // cmd 9 -> OrderStateResponse: node(0){scalars}, node(0)+N x node(3) stand counts,
  // node(0)+N x node(6) notices, node(0)+N x node(4) orders (protocol.md §3.3).
  private Wire.Body status(Session s, Wire.Request r) throws Failure {
    Account a = account(s, r);
    if (r.root.has(41)) a.position = r.root.str(41);
    int filter = r.root.integer(52, 0);
    if (filter < 0 || filter > 9) filter = 0; // the client indexes OrderFilter.values() with it
    int group = r.root.integer(28, 0);

    List<Order> visible = new ArrayList<>();
    Set<Integer> listed = new HashSet<>();
    int all = 0, interurban = 0, preorders = 0, myPreorders = 0, near = 0;
    for (Order o : state.orders) {
      boolean mine = a.login.equals(o.driver), open = o.isFree() && (o.driver == null || mine);
      if (open && o.kind != 1) all++;
      if (open && o.kind == 2) interurban++;
      if (open && o.kind == 1) preorders++;
      if (mine && o.kind == 1) myPreorders++;
      if (open && o.kind != 1 && a.standId != 0 && o.standId == a.standId) near++;
      if (open && inFilter(o, a, filter, group)) { visible.add(o); listed.add(o.id); }
      else if (mine && !o.isFree()) visible.add(o); // the driver's own orders are always sent
    }
    List<Integer> removed = new ArrayList<>();
    for (int id : r.root.ints(55)) if (!listed.contains(id)) removed.add(id);

    DispatchState.Stand stand = state.stand(a.standId);
    int queue = a.status == 1 && stand != null ? stand.otherDrivers + 1 : -1;
    Wire.Body b = new Wire.Body().node(0, 0, Wire.attrs(
        12, 0, 13, 0,
        17, a.messages.size(),
        15, interurban, 16, preorders, 19, all, 53, near, 54, myPreorders,
        52, filter, 28, group,
        124, ChatHandlers.newest(a), 125, new int[0], 149, ChatHandlers.unread(a, r),
        55, removed.stream().mapToInt(Integer::intValue).toArray(),
        76, System.currentTimeMillis(),
        3, a.status, 6, a.standId, 7, a.balance, 158, a.tariffStatus, 70, a.code, 58, a.bonus,
        147, queue, 135, "<OrderState>" + PaymentHandlers.orderState(state, a) + ShiftHandlers.orderStateXml(a) + FinanceHandlers.unlimitParams(state, a) + "</OrderState>",
        132, HiringHandlers.reportXml(state, a)));

    List<DispatchState.Stand> stands = new ArrayList<>();
    for (DispatchState.Region g : state.regions) stands.addAll(g.stands);
    b.node(0, stands.size());
    for (DispatchState.Stand st : stands) {
      int drivers = st.otherDrivers, orders = 0;
      for (Account x : state.accounts.values()) if (x.standId == st.id && x.status != 0) drivers++;
      for (Order o : state.orders) if (o.isFree() && o.driver == null && o.kind != 1 && o.standId == st.id) orders++;
      // node(3): 1 stand id, 18 free orders there (the row's total), 19 drivers there (its count,
      // shown when show_drivers_count: DriverState.countAllItems / countFreeItems)
      b.node(3, 0, 1, st.id, 18, orders, 19, drivers);
    }

    b.node(0, a.notices.size());
    for (DispatchState.Notice n : a.notices)
      b.node(6, 0, 1, n.orderId, 20, n.title, 21, n.alert, 22, n.text, 77, n.eventType, 23, n.status, 10, n.details);
    a.notices.clear();

    b.node(0, visible.size());
    for (Order o : visible) b.node(4, 0, orderAttrs(o, a));
    return b;
  }

  /** Public orders shown under OrderFilter ordinal {@code filter} (app.net.OrderFilter). */
  private boolean inFilter(Order o, Account a, int filter, int group) {
    switch (filter) {
      case 1: { // RegionOrders: orders at the stands of region {@code group}
        DispatchState.Region g = state.region(group);
        if (g == null || o.kind == 1) return false;
        for (DispatchState.Stand st : g.stands) if (st.id == o.standId) return true;
        return false;
      }
      case 2: return o.kind != 1;                                           // AllOrders
      case 3: return o.kind != 1 && a.standId != 0 && o.standId == a.standId; // NearOrders
      case 4: return o.kind == 1 && a.login.equals(o.driver);              // MyPreorders
      case 5: return o.kind == 1;                                           // Preorders
      case 6: return o.kind == 2;                                           // InterurbanOrders
      default: return false;                                                // Empty, NotInit, auctions
    }
  }

  /** The XML text of a request attribute as its root element (no DOCTYPE allowed). */
  static Element parseXml(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  // Order node(4), as the client's OrderStateResponse reads it: 1 id, 3 status, 6 serviceType,
  // 10 title, 11 the driver's own order, 114 active (false while the trip meter runs), 44 comment,
  // 50 pickup time (epoch ms), 34 cost (0: named at the end; 128 is the bid amount), 2 client phone,
  // 144/145 stops allowed, 147 cashless, 91 payment method; the route as 141 (servers >= 7.0.0.2724)
  // and as 8 + 9 (older), since the client's version check reads a field nothing sets.
  private static Map<Integer, Object> orderAttrs(Order o, Account a) {
    StringBuilder route = new StringBuilder("{\"Route\":[").append(stop(o.from, o.fromPos, o.time, o.time));
    for (DispatchState.Stop st : o.route) route.append(',').append(stop(st.address, st.position, st.start, st.end));
    route.append(',').append(stop(o.to, o.toPos, 0, 0)).append("]}");
    return Wire.attrs(1, o.id, 3, o.status, 6, o.serviceType, 10, o.from + " - " + o.to, 11, a.login.equals(o.driver),
        114, o.active, 141, route.toString(), 142, false, 143, false, 8, o.from, 9, o.to, 44, o.comment, 50, o.time != 0 ? o.time : o.came, 34, o.priceAtEnd ? 0 : o.cost,
        2, o.phone, 144, true, 145, true, 147, o.cashless, 91, o.paymentMethod);
  }

  private static String stop(String address, String position, long start, long end) {
    return "{\"AddressName\":\"" + json(address) + "\",\"Position\":\"" + json(position)
        + "\",\"StopoverStartTime\":" + start + ",\"StopoverEndTime\":" + end + "}";
  }

  private static String json(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
      else sb.append(c);
    }
    return sb.toString();
  }
}
