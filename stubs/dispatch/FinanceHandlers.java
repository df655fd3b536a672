// Stand-in for the dispatch server's finance commands: balance and plans (3), a driver by phone
// (46), transfers (47), balance history (48), credit (49, 50), drivers per stand (62), unlimit
// purchase (85) and daily income (96), plus the unlimit offers of the settings reply (1). Replies
// follow the client's decoders (NodeWriter.decodeNode); transfers, credit and purchases change the
// balances and add to the history. Data: stubs/data/finance.txt.
package dispatch;

import dispatch.DispatchState.Account;
import dispatch.DispatchState.Order;
import dispatch.DispatchState.Payment;
import dispatch.DispatchState.Unlimit;
import dispatch.Handlers.Failure;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FinanceHandlers {
  private FinanceHandlers() {}

  private static final long DAY = 24 * 3600 * 1000L;
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy"), TIME = DateTimeFormatter.ofPattern("HH:mm");

  /** Reads finance.txt into the accounts and the unlimit offers; history days are counted back from today. */
  static void load(DispatchState s, Path dir) throws IOException {
    for (DataLoader.Section sec : DataLoader.read(dir.resolve("finance.txt"))) {
      if (sec.name().startsWith("unlimit ")) {
        s.unlimits.add(new Unlimit(Integer.parseInt(sec.name().substring(8).trim()), sec.getInt("kind", 1), sec.get("name", ""),
            sec.getInt("cost", 0), sec.getInt("duration", 24), sec.get("zones", "")));
        continue;
      }
      Account a = s.account(sec.name());
      if (a == null) throw new IOException("finance.txt: no account " + sec.name());
      a.phone = sec.get("phone", "");
      a.dayPlan = sec.getInt("day_plan", -1);
      a.weekPlan = sec.getInt("week_plan", -1);
      a.creditLimit = sec.getInt("credit_limit", 0);
      a.flags.put("transferCommissionPercent", sec.getInt("commission_percent", 0));
      a.flags.put("transferCommissionValue", sec.getInt("commission_value", 0));
      a.flags.put("ratingPriceOf10", sec.getInt("rating_price_of_10", 0));
      List<String[]> past = new ArrayList<>();
      for (String h : sec.all("history")) past.add(h.split("\\|", 5));
      // the balance after each past change, counted back from the balance now
      int balance = a.balance;
      for (int i = past.size() - 1; i >= 0; i--) balance -= Integer.parseInt(past.get(i)[3].trim());
      for (String[] h : past) {
        LocalDateTime t = LocalDate.now().minusDays(Integer.parseInt(h[0].trim())).atTime(LocalTime.parse(h[1].trim()));
        balance += Integer.parseInt(h[3].trim());
        a.history.add(new Payment(a.history.size() + 1, t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            h[2].trim(), Integer.parseInt(h[3].trim()), balance, h.length > 4 ? h[4].trim() : ""));
      }
      for (String d : sec.all("income")) {
        String[] f = d.split("\\|");
        int[] v = new int[8];
        for (int i = 0; i < 8; i++) v[i] = Integer.parseInt(f[i + 1].trim());
        a.income.put(LocalDate.now().minusDays(Integer.parseInt(f[0].trim())), v);
      }
    }
  }

  /** Reply 1's unlimit lists: {@code <Unlimits><Unlimit/>..</Unlimits>} per kind (unlimitXml). */
  static void addUnlimitLists(DispatchState s, Map<String, Object> settings) {
    for (int kind = 1; kind <= 2; kind++) {
      StringBuilder x = new StringBuilder("<Unlimits>");
      for (Unlimit u : s.unlimits)
        if (u.kind() == kind) x.append(unlimitXml(u));
      if (x.length() > "<Unlimits>".length()) settings.put(kind == 1 ? "driver_unlimit_list" : "driver_unlimit_payment_discount_list", x + "</Unlimits>");
    }
  }

  /** One offer: {@code <Unlimit Num Name Cost Type Duration Simple Suburban Interurb/>} (Type = kind). */
  static String unlimitXml(Unlimit u) {
    return "<Unlimit Num=\"" + u.num() + "\" Name=\"" + xml(u.name()) + "\" Cost=\"" + u.cost() + "\" Type=\"" + u.kind()
        + "\" Duration=\"" + u.hours() + "\"" + zones(u) + "/>";
  }

  /** The zones an unlimit covers, as the attributes both its offer and its running params carry. */
  private static String zones(Unlimit u) {
    return " Simple=\"" + u.zones().contains("simple") + "\" Suburban=\"" + u.zones().contains("suburban")
        + "\" Interurb=\"" + u.zones().contains("interurb") + "\"";
  }

  // cmd 3 -> TariffInfoResponse: node(0){7 balance; 2 tariff name; 19 orders done this shift;
  // 123 orders left to the weekly plan; 129 to the daily plan (left out when there is no plan)}.
  static Wire.Body balance(DispatchState s, Account a) {
    int done = 0;
    for (Order o : s.orders) if (o.status == Order.DONE && a.login.equals(o.driver)) done++;
    return new Wire.Body().node(0, 0, 7, a.balance, 2, a.tariffName, 19, done,
        123, a.weekPlan < 0 ? null : Math.max(0, a.weekPlan - done), 129, a.dayPlan < 0 ? null : Math.max(0, a.dayPlan - done));
  }

  /** The driver with this phone, or a not-found error. */
  private static Account byPhone(DispatchState s, String phone) throws Failure {
    for (Account x : s.accounts.values()) if (!x.phone.isEmpty() && x.phone.equals(phone)) return x;
    throw new Failure(Handlers.ERR_NOT_FOUND, "Водитель с номером " + phone + " не найден");
  }

  // cmd 46 (attr 4 = phone) -> TextResponse: node(0){2 the driver's name}.
  static Wire.Body driverByPhone(DispatchState s, Wire.Request r) throws Failure {
    return new Wire.Body().node(0, 0, 2, byPhone(s, r.root.str(4)).name);
  }

  // cmd 47 (attr 4 = phone, attr 40 = sum): debits the sum, credits it less the sender's
  // commission (a percentage rounded up, else the fixed value; negative = none). Empty reply.
  static Wire.Body transfer(DispatchState s, Account a, Wire.Request r) throws Failure {
    Account to = byPhone(s, r.root.str(4));
    int sum = r.root.integer(40, 0);
    int percent = (Integer) a.flags.getOrDefault("transferCommissionPercent", 0);
    int value = (Integer) a.flags.getOrDefault("transferCommissionValue", 0);
    int fee = percent < 0 || value < 0 ? 0 : percent != 0 ? (int) Math.ceil(sum * percent / 100.0) : value;
    if (to == a) throw new Failure(Handlers.ERR_FAILED, "Нельзя перевести деньги себе");
    if (sum <= 0 || sum < fee) throw new Failure(Handlers.ERR_FAILED, "Сумма меньше комиссии");
    if (sum > a.balance) throw new Failure(Handlers.ERR_FAILED, "Недостаточно средств на балансе");
    change(a, -sum, "Перевод водителю", to.name + " (" + to.phone + ")");
    change(to, sum - fee, "Перевод от водителя", a.name + ", комиссия " + fee);
    return null;
  }

  static void change(Account a, int amount, String title, String comment) {
    a.balance += amount;
    a.history.add(new Payment(a.history.size() + 1, System.currentTimeMillis(), title, amount, a.balance, comment));
  }

  // cmd 48 -> BalanceHistoryResponse: node(0)+G x (node(0){10 day} + A x node(9){1 id; 65 title;
  // 10 time; 34 amount; 7 balance after; 22 comment}); the last 3 days, oldest first.
  static Wire.Body history(Account a) {
    Map<String, List<Payment>> days = new LinkedHashMap<>();
    long since = System.currentTimeMillis() - 3 * DAY;
    for (Payment p : a.history)
      if (p.time() >= since) days.computeIfAbsent(DATE.format(local(p.time())), k -> new ArrayList<>()).add(p);
    Wire.Body b = new Wire.Body().node(0, days.size());
    days.forEach((day, ps) -> {
      b.node(0, ps.size(), 10, day);
      for (Payment p : ps) b.node(9, 0, 1, p.id(), 65, p.title(), 10, TIME.format(local(p.time())), 34, p.amount(), 7, p.balance(), 22, p.comment());
    });
    return b;
  }

  private static LocalDateTime local(long ms) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()); }

  // cmd 50 -> CreditInfoResponse: node(0){40 credit offered, what is left of it; 34 taken; 24 still available}.
  static Wire.Body creditInfo(Account a) {
    return new Wire.Body().node(0, 0, 40, a.creditLimit - a.creditUsed, 34, a.creditUsed, 24, a.creditLimit - a.creditUsed);
  }

  // cmd 49: puts what is left of the credit on the balance. Empty reply.
  static Wire.Body takeCredit(Account a) throws Failure {
    int left = a.creditLimit - a.creditUsed;
    if (left <= 0) throw new Failure(Handlers.ERR_FAILED, "Кредит недоступен");
    a.creditUsed += left;
    change(a, left, "Кредит", "");
    return null;
  }

  // cmd 62 -> CarrierListResponse: node(0){64 lines}: per region a bold title line, then
  // "stand|drivers there" (the app's driver counts while not off shift).
  static Wire.Body standDrivers(DispatchState s) {
    List<String> lines = new ArrayList<>();
    for (DispatchState.Region g : s.regions) {
      lines.add("<b>" + g.name + "</b>");
      for (DispatchState.Stand st : g.stands) {
        int drivers = st.otherDrivers;
        for (Account x : s.accounts.values()) if (x.standId == st.id && x.status != 0) drivers++;
        lines.add(st.name + "|" + drivers);
      }
    }
    return new Wire.Body().node(0, 0, 64, lines.toArray(new String[0]));
  }

  // cmd 85 (attr 65 = the offer's Num): pays for the unlimit and starts it. Empty reply.
  static Wire.Body buyUnlimit(DispatchState s, Account a, Wire.Request r) throws Failure {
    int num = r.root.integer(65, -1);
    Unlimit u = null;
    for (Unlimit x : s.unlimits) if (x.num() == num) u = x;
    if (u == null) throw new Failure(Handlers.ERR_NOT_FOUND, "Тариф не найден");
    buy(a, u);
    return null;
  }

  /** Pays for the unlimit from the balance and starts it (also cmd 107's Unlimit). */
  static void buy(Account a, Unlimit u) throws Failure {
    if (a.balance < u.cost()) throw new Failure(Handlers.ERR_FAILED, "Недостаточно средств на балансе");
    change(a, -u.cost(), u.kind() == 1 ? "Покупка безлимита" : "Покупка скидочного тарифа", u.name());
    a.unlimitName = u.name();
    a.unlimitUntil = System.currentTimeMillis() + u.hours() * 3600 * 1000L;
  }

  /** Reply 9's {@code <UnlimitParams/>} while the unlimit bought last runs ("" otherwise). */
  static String unlimitParams(DispatchState s, Account a) {
    long left = (a.unlimitUntil - System.currentTimeMillis()) / 1000;
    if (left <= 0) return "";
    for (Unlimit u : s.unlimits)
      if (u.name().equals(a.unlimitName))
        return "<UnlimitParams driverUnlimitPaymentType=\"" + u.kind() + "\" driverUnlimitLeftSec=\"" + left + "\" driverUnlimitName=\"" + xml(u.name())
            + "\"" + zones(u) + "/>";
    return "";
  }

  // cmd 96 (attr 50 = the day, epoch ms) -> TextNode: node(0){135 <Income Income ExecutedDeclCount
  // CanceledDeclCount DeclCostSum CommissionSum SessionCommissionSum CompensationSum RentSum FineSum/>};
  // a day without data is all zeros. Income = cost - commissions + compensation - rent - fines.
  static Wire.Body income(Account a, Wire.Request r) {
    int[] v = a.income.getOrDefault(local(r.root.longValue(50, 0)).toLocalDate(), new int[8]);
    int income = v[2] - v[3] - v[4] + v[5] - v[6] - v[7];
    return new Wire.Body().node(0, 0, 135, "<Income Income=\"" + income + "\" ExecutedDeclCount=\"" + v[0] + "\" CanceledDeclCount=\"" + v[1]
        + "\" DeclCostSum=\"" + v[2] + "\" CommissionSum=\"" + v[3] + "\" SessionCommissionSum=\"" + v[4] + "\" CompensationSum=\"" + v[5]
        + "\" RentSum=\"" + v[6] + "\" FineSum=\"" + v[7] + "\"/>");
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
