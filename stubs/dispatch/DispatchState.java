// Stand-in for the dispatch server's database: the driver accounts, driver settings, regions and
// stands, message templates, streets, corporate info sections, orders and notices, plus a log of
// every request received. Loaded from plain files by DataLoader; changed by Handlers.
//
// Locking: the server runs every handler while holding this object's monitor. Tests that change
// the state while a client is connected do the same: synchronized (server.state()) { ... }.
package dispatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DispatchState {
  /** Server section of settings.txt: version sent in reply 25 (attr 134), minimum app version (attr 29), dispatcher phone (reply 1 attr 4). */
  public String serverVersion = "7.0.0.9999", minAppVersion = "", dispatcherPhone = "";
  /** Driver settings map of reply 1 (key -> Integer, Long, Boolean, Double, String, int[] or String[]). */
  public final Map<String, Object> settings = new LinkedHashMap<>();
  public final Map<String, Account> accounts = new LinkedHashMap<>();
  public final List<Region> regions = new ArrayList<>();
  public final List<Template> templates = new ArrayList<>();
  public final List<Street> streets = new ArrayList<>();
  public long streetsVersion;
  /** Corporate info sections by name (the name is what the client asks for in cmd 86). */
  public final Map<String, CorpSection> corpInfo = new LinkedHashMap<>();
  /** Every order the server knows; which ones a driver sees is decided in Handlers. */
  public final List<Order> orders = new ArrayList<>();

  private final List<Wire.Request> received = new ArrayList<>();
  private int connections;

  public static final class Account {
    public String login, password, credo = "", name = "", code = "", tariffName = "";
    /** id is sent as both queue position (attr 14) and login flags (header topId); never 0. */
    public int id, balance, status, standId, tariffId, tariffStatus, bonus, lastChatId;
    /** The login reply's string map (DriverState visit case 2), typed as in the data file. */
    public final Map<String, Object> flags = new LinkedHashMap<>();
    /** Dispatcher messages for this driver; their count goes out as cmd 9 attr 17. */
    public final List<Notice> messages = new ArrayList<>();
    /** Notices not yet delivered; the next cmd 9 reply carries them and empties the list. */
    public final List<Notice> notices = new ArrayList<>();
    // Set by requests:
    public String position = "";   // last "lon lat" from cmd 9 attr 41
    public long lastSeen, plannedEnd, breakUntil;
    public boolean prolongate;
    public int[] services = new int[0];
    public int logins;
    /** Notice ids the driver has read (cmd 15). */
    public final java.util.Set<Integer> readNotices = new java.util.LinkedHashSet<>();
    /** Answers to yes/no notices (cmd 71): the notice's status -> yes. */
    public final Map<Integer, Boolean> answers = new LinkedHashMap<>();
    // Finance (finance.txt, FinanceHandlers): plans are orders to do (-1 none); credit taken so far;
    // the balance changes, newest last; the day figures of cmd 96 by day; the unlimit bought last.
    public String phone = "", unlimitName = "";
    public int dayPlan = -1, weekPlan = -1, creditLimit, creditUsed;
    public long unlimitUntil;
    public final List<Payment> history = new ArrayList<>();
    public final Map<java.time.LocalDate, int[]> income = new LinkedHashMap<>();
    /** Chat with the dispatcher, oldest first (chat.txt, cmd 83); lastChatId is the driver's read mark. */
    public final List<ChatLine> chat = new ArrayList<>();
    /** Custom settings saved by cmd 91 (null: the settings map's driver_custom_settings). */
    public String driverSettings;
    /** Work regions set by cmd 43 (empty: all regions). */
    public int[] areas = new int[0];
    /** Payments (payments.txt, PaymentHandlers): the bound cards; the open top-up (reply 9's AcquiringOrder); the card being bound. */
    public final List<Card> cards = new ArrayList<>();
    public BankOrder topUp, binding;
    /** Work parameters (shift.txt, ShiftHandlers): cmd 93 and 106. */
    public int minHours, maxHours = 12, entryStatus, entryHours, vipMinHour = -1;
    public boolean decreaseTimeFine;
    public int[] plannedIncome = new int[0], driversLack = new int[0];
    /** Message templates the driver sent to the dispatcher (cmd 13), oldest first. */
    public final List<Notice> reports = new ArrayList<>();
    /** Clients and drivers this driver invited (cmd 59/60, other_version.txt). */
    public final List<Invite> invites = new ArrayList<>();
    /** Indexes of the timetable periods the driver works (cmd 53). */
    public int[] periods = new int[0];
  }

  public static final class Region {
    public final int id;
    public final String name;
    public final List<Stand> stands = new ArrayList<>();
    public Region(int id, String name) { this.id = id; this.name = name; }
  }

  /** A stand; {@code otherDrivers} are the drivers standing there besides the app's driver. */
  public static final class Stand {
    public final int id;
    public final String name;
    public int otherDrivers;
    public Stand(int id, String name, int otherDrivers) { this.id = id; this.name = name; this.otherDrivers = otherDrivers; }
  }

  public record Template(String title, String text) {}
  public record Street(int id, String name) {}
  public record CorpSection(String name, String caption, String text) {}

  /** An order. {@code driver} = login it belongs to or is offered to; null = public. */
  public static final class Order {
    public static final int DONE = 4; // completed, as the client sets it with cmd 16
    public int id, status, kind, standId, cost, serviceType; // kind: 0 city, 1 preorder, 2 interurban
    public String from = "", to = "", fromPos = "0 0", toPos = "0 0", comment = "", driver;
    public long time; // pickup time, epoch ms; 0 = now: sent as the time the order came
    public final long came = System.currentTimeMillis();
    public int minutes; // to the pickup, as the taking driver said (cmd 11)
    public boolean isFree() { return status == 0 || status == 14 || status == 21; }
    public boolean isOffered() { return status == 13 || status == 18 || status == 20 || status == 23; }
    public boolean isAssigned() { return status == 12 || status == 22 || status == 16 || status == 17; }
    public final List<String> refusedBy = new ArrayList<>();
    public int[] services = new int[0]; // extra services the driver set (cmd 98)
    // Set by cmd 75 (NewOrderHandlers): the client's phone, entrance, cities and addresses.
    public String phone = "", entrance = "";
    public int fromCity, toCity;
    public boolean roadside;
    public Address fromAddress, toAddress;
    public boolean active; // reply 9 attr 114
    public boolean priceAtEnd; // reply 9 sends cost 0: the dispatcher names it on cmd 33
    // Current order (CurrentOrderHandlers): stop index, stops added, calls, payment method, refusal.
    public int stopIndex = -1, stops, calls, paymentMethod;
    public final List<Stop> route = new ArrayList<>(); // the stops between from and to (cmd 88)
    public boolean clarifyAsked, cashless;
    public String refuseReason;
  }

  /** A stop on an order's way: where, and its stopover's start and end (epoch ms, 0 = not yet). */
  public static final class Stop {
    public String address, position;
    public long start, end;
  }

  /** A dispatcher notice or message (reply 9 group 3, node 6). */
  public static final class Notice {
    public int orderId, eventType, status;
    public String title = "", text = "", details = "";
    public boolean alert;
    public Notice(int orderId, String title, String text) { this.orderId = orderId; this.title = title; this.text = text; }
  }

  public synchronized Account account(String login) { return login == null ? null : accounts.get(login); }

  public synchronized Account accountById(int id) {
    for (Account a : accounts.values()) if (a.id == id) return a;
    return null;
  }

  /** Offers (status 13) or assigns (status 12) order {@code id} to the driver {@code login}. */
  public synchronized Order offer(int id, String login, boolean assign) {
    Order o = order(id);
    o.driver = login;
    o.status = assign ? 12 : 13;
    return o;
  }

  /** Posts a notice to the driver, with the time it is posted; the next reply 9 carries it (eventType 3, 4, 5 or 0). */
  public synchronized Notice notify(String login, int id, int eventType, String title, String text) {
    Notice n = new Notice(id, title, text);
    n.eventType = eventType;
    n.details = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    account(login).notices.add(n);
    return n;
  }

  public synchronized Order order(int id) {
    for (Order o : orders) if (o.id == id) return o;
    return null;
  }

  public synchronized Stand stand(int id) {
    for (Region r : regions) for (Stand s : r.stands) if (s.id == id) return s;
    return null;
  }

  public synchronized Region region(int id) {
    for (Region r : regions) if (r.id == id) return r;
    return null;
  }

  // ---- request log ----

  synchronized void record(Wire.Request r) {
    received.add(r);
    notifyAll();
  }

  synchronized int connectionOpened() { return ++connections; }

  /** Connections accepted so far (probes included). */
  public synchronized int connections() { return connections; }

  /** All requests received, oldest first. */
  public synchronized List<Wire.Request> requests() { return new ArrayList<>(received); }

  public synchronized List<Wire.Request> requests(int cmd) {
    List<Wire.Request> r = new ArrayList<>();
    for (Wire.Request q : received) if (q.cmd == cmd) r.add(q);
    return r;
  }

  public synchronized Wire.Request lastRequest(int cmd) {
    for (int i = received.size() - 1; i >= 0; i--) if (received.get(i).cmd == cmd) return received.get(i);
    return null;
  }

  public synchronized void clearRequests() { received.clear(); }

  /** Waits up to timeoutMs for a request with this command (one already received counts); null on timeout. */
  public synchronized Wire.Request awaitRequest(int cmd, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    for (;;) {
      Wire.Request r = lastRequest(cmd);
      long left = end - System.currentTimeMillis();
      if (r != null || left <= 0) return r;
      wait(left);
    }
  }

  /** A balance change: amount (negative = debit) and the balance after it. */
  public record Payment(int id, long time, String title, int amount, int balance, String comment) {}
  /** An unlimited (kind 1) or discount (kind 2) tariff on offer; num is what cmd 85 buys. */
  public record Unlimit(int num, int kind, String name, int cost, int hours, String zones) {}
  public final List<Unlimit> unlimits = new ArrayList<>();
  /** One chat line; {@code mine} = written by the driver. */
  public record ChatLine(int id, long time, String sender, String text, boolean mine) {}

  /** How many chat lines one reply 78 (from the start) or 79 carries. */
  public int chatPage = 5;

  /** Another driver on the driver map (cmd 90): call sign, position "lon lat", pin colour (ARGB). */
  public static final class MapDriver {
    public final String number;
    public volatile String pos;
    public final int color;
    public MapDriver(String number, String pos, int color) { this.number = number; this.pos = pos; this.color = color; }
  }
  public final List<MapDriver> mapDrivers = new ArrayList<>();
  /** A bound card; {@code maskedPan} as the bank shows it, X for the hidden digits. */
  public record Card(String bindingId, String maskedPan, String expiry) {}
  /**
   * A card payment (a top-up, a payment with a bound card, or the binding of a card) as the bank
   * stand-in knows it. The bank answers unpaid until a test sets {@code paid}; {@code credited}
   * once the balance has it.
   */
  public static final class BankOrder {
    public final String id, login, bindingId;
    public final int amount;
    public boolean paid, credited;
    public BankOrder(String id, String login, int amount, String bindingId) { this.id = id; this.login = login; this.amount = amount; this.bindingId = bindingId; }
  }
  /** Payments (payments.txt): card payments by BankOrderId; the pay page's address (+ id); the least top-up. */
  public final Map<String, BankOrder> bankOrders = new LinkedHashMap<>();
  public String payPage = "";
  public int minTopUp;
  /** Pay-outs (the HTTPS stand-in): fee percent and least fee (whole units); SBP banks as code -> name. */
  public int payoutFeePercent, payoutFeeMin;
  public final Map<String, String> sbpBanks = new LinkedHashMap<>();
  /** A street address as the client writes it (Declaration, reply 73). */
  public record Address(String street, int house, String letter) {
    public String text() { return house > 0 ? street + " " + house + letter : street; }
    /** An order's address as the data files write it ("ул. Ленина, 10"): its street, house and letter. */
    public static Address of(String text) {
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+?),?\\s+(\\d+)(\\S*)").matcher(text);
      return m.matches() ? new Address(m.group(1), Integer.parseInt(m.group(2)), m.group(3)) : new Address(text, 0, "");
    }
  }
  /** A city (the tariff of that id) and the addresses cmd 73 suggests there (cities.txt). */
  public record City(int id, String name, List<Address> addresses) {}
  public final List<City> cities = new ArrayList<>();
  /** An invited client or driver (driver = true) and the trips or orders done since (OtherVersionHandlers). */
  public record Invite(boolean driver, String name, String phone, int done) {}
  /** A timetable period; otherDrivers work it besides the accounts. */
  public record Period(String name, int otherDrivers) {}
  public final List<Period> timetable = new ArrayList<>();
  public long timetableId;
  /** Photo reports the dispatcher asks for (photo_reports.txt, HiringHandlers) by report id. */
  public final Map<Integer, HiringHandlers.Report> photoReports = new LinkedHashMap<>();
  /** Hiring requests of new drivers by uuid (hiring.txt, HiringHandlers; served by https.HiringMethods). */
  public final Map<String, HiringHandlers.HiringRequest> hiringRequests = new LinkedHashMap<>();
  /** Taximeter tariff zones (zones.txt) as TariffZone XML elements, answered to cmd 67. */
  public final List<String> tariffZones = new ArrayList<>();
  /** The fee per stop added to an order's dispatcher cost (cmd 33). */
  public int stopFee = 50;
}
