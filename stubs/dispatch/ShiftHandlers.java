// Stand-in for the dispatch server's shift commands: the planned-work parameters (93), the work
// parameters with the payment options (106), the extra services of an order (98), the unlimit
// bought with a shift start (107's Unlimit) and the break end in the order-state reply (9). The
// shift start and the break themselves are Handlers.shiftState (4) and Handlers.startWork (107).
// Data: stubs/data/shift.txt; the payment options are finance.txt's unlimit offers.
package dispatch;

import dispatch.DispatchState.Account;
import dispatch.DispatchState.Order;
import dispatch.DispatchState.Unlimit;
import dispatch.Handlers.Failure;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import org.w3c.dom.Element;

final class ShiftHandlers {
  private ShiftHandlers() {}

  /** Reads shift.txt into the accounts. */
  static void load(DispatchState s, Path dir) throws IOException {
    for (DataLoader.Section sec : DataLoader.read(dir.resolve("shift.txt"))) {
      Account a = s.account(sec.name());
      if (a == null) throw new IOException("shift.txt: no account " + sec.name());
      a.minHours = sec.getInt("min_hours", 0);
      a.maxHours = sec.getInt("max_hours", 12);
      a.entryStatus = sec.getInt("entry_status", 0);
      a.entryHours = sec.getInt("entry_hours", 0);
      a.decreaseTimeFine = sec.getInt("decrease_time_fine", 0) != 0;
      a.vipMinHour = sec.getInt("vip_min_hour", -1);
      a.plannedIncome = ints(sec.get("planned_income", ""));
      a.driversLack = ints(sec.get("drivers_lack", ""));
    }
  }

  private static int[] ints(String list) {
    if (list.isBlank()) return new int[0];
    String[] p = list.split("\\|");
    int[] r = new int[p.length];
    for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i].trim());
    return r;
  }

  // cmd 93 -> StringFieldResponse(135): <WorkTime StartTime MinWorkCount MaxWorkCount StartHour
  // SessionStartHour SessionEndHour EntryTariffStatus [EntryStartHour EntryEndHour] DecreaseTimeFine>
  // <PlannedIncome><I Sum/>..</PlannedIncome><DriversLackType><L Type/>..</DriversLackType></WorkTime>.
  // A shift asked for now starts at the start of the current hour; the session lasts max_hours.
  static Wire.Body plannedWork(Account a) {
    LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
    int h = start.getHour();
    StringBuilder x = new StringBuilder("<WorkTime StartTime=\"" + start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        + "\" MinWorkCount=\"" + a.minHours + "\" MaxWorkCount=\"" + a.maxHours + "\" StartHour=\"" + h
        + "\" SessionStartHour=\"" + h + "\" SessionEndHour=\"" + (h + a.maxHours) % 24 + "\" EntryTariffStatus=\"" + a.entryStatus + "\"");
    if (a.entryStatus != 0) x.append(" EntryStartHour=\"" + h + "\" EntryEndHour=\"" + (h + a.entryHours) % 24 + "\"");
    x.append(" DecreaseTimeFine=\"" + (a.decreaseTimeFine ? 1 : 0) + "\"><PlannedIncome>");
    for (int sum : a.plannedIncome) x.append("<I Sum=\"" + sum + "\"/>");
    x.append("</PlannedIncome><DriversLackType>");
    for (int type : a.driversLack) x.append("<L Type=\"" + type + "\"/>");
    return new Wire.Body().node(0, 0, 135, x + "</DriversLackType></WorkTime>");
  }

  // cmd 106 -> TextNode: node(0){135 <WorkParams EntryTariffStatus VIPMinHour><Unlimits><Unlimit/>..
  // </Unlimits></WorkParams>}: the booked status and the unlimits a shift can start with.
  static Wire.Body workParams(DispatchState s, Account a) {
    StringBuilder x = new StringBuilder("<WorkParams EntryTariffStatus=\"" + a.entryStatus + "\" VIPMinHour=\"" + a.vipMinHour + "\"><Unlimits>");
    for (Unlimit u : s.unlimits) x.append(FinanceHandlers.unlimitXml(u));
    return new Wire.Body().node(0, 0, 135, x + "</Unlimits></WorkParams>");
  }

  /** cmd 107's {@code <Unlimit Name Cost ..>}: the offer of that name and cost is paid for and started. */
  static void buyUnlimit(DispatchState s, Account a, Element unlimit) throws Failure {
    for (Unlimit u : s.unlimits)
      if (u.name().equals(unlimit.getAttribute("Name")) && String.valueOf(u.cost()).equals(unlimit.getAttribute("Cost"))) {
        FinanceHandlers.buy(a, u);
        return;
      }
    throw new Failure(Handlers.ERR_NOT_FOUND, "Тариф не найден");
  }

  // cmd 98 (attr 23 = order id, 157 = service ids) -> TextNode: node(0){135 <OrderServices OrderId><S Id/>..</OrderServices>}.
  static Wire.Body orderServices(DispatchState s, Account a, Wire.Request r) throws Failure {
    Order o = s.order(r.root.integer(23, 0));
    if (o == null || !a.login.equals(o.driver)) throw new Failure(Handlers.ERR_NOT_FOUND, "Заказ не найден");
    o.services = r.root.ints(157);
    StringBuilder x = new StringBuilder("<OrderServices OrderId=\"" + o.id + "\">");
    for (int id : o.services) x.append("<S Id=\"" + id + "\"/>");
    return new Wire.Body().node(0, 0, 135, x + "</OrderServices>");
  }

  /** Reply 9's attr 135 part while the driver is on a break: {@code <CommonParams maxEndBreakTime/>}; else "". */
  static String orderStateXml(Account a) {
    return a.status != 2 || a.breakUntil == 0 ? "" : "<CommonParams maxEndBreakTime=\"" + a.breakUntil + "\"/>";
  }
}
