// Stand-in for the dispatch server's side of the screens from another version: referrals (the
// driver invites clients (cmd 59) and drivers (cmd 60) and sees what they brought in (cmd 58)),
// the driver's timetable (52 asks, 53 saves; 57 shows how many drivers work each period), the
// address the driver wants to go to (54) and the foreman's statistics (44, computed from the
// drivers and orders). The login reply carries the switches, bonuses and the wanted address.
// Data: stubs/data/other_version.txt.
package dispatch;

import dispatch.DispatchState.Account;
import dispatch.DispatchState.Invite;
import dispatch.DispatchState.Order;
import dispatch.DispatchState.Period;
import dispatch.Handlers.Failure;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

final class OtherVersionHandlers {
  private OtherVersionHandlers() {}

  /** Reads other_version.txt: [timetable] id, period = name | other drivers; [<login>] see the file. */
  static void load(DispatchState s, Path dir) throws IOException {
    for (DataLoader.Section sec : DataLoader.read(dir.resolve("other_version.txt"))) {
      if (sec.name().equals("timetable")) {
        s.timetableId = sec.getLong("id", 0);
        for (String p : sec.all("period")) {
          String[] f = p.split("\\|");
          s.timetable.add(new Period(f[0].trim(), f.length > 1 ? Integer.parseInt(f[1].trim()) : 0));
        }
        continue;
      }
      Account a = s.account(sec.name());
      if (a == null) throw new IOException("other_version.txt: no account " + sec.name());
      a.flags.put("relationsEnabled", Boolean.parseBoolean(sec.get("relations", "false")));
      a.flags.put("timeTableEnabled", Boolean.parseBoolean(sec.get("timetable", "false")));
      int[] client = ints(sec.get("client_bonus", "0|0"), "\\|"), driver = ints(sec.get("driver_bonus", "0|0"), "\\|");
      a.flags.put("clientBonusAmount", client[0]);
      a.flags.put("clientBonusDays", client[1]);
      a.flags.put("driverBonusAmount", driver[0]);
      a.flags.put("driverBonusDays", driver[1]);
      a.flags.put("wantedAddress", sec.get("wanted_address", ""));
      for (String kind : new String[] {"client", "driver"})
        for (String i : sec.all(kind)) {
          String[] f = i.split("\\|");
          a.invites.add(new Invite(kind.equals("driver"), f[0].trim(), f[1].trim(), Integer.parseInt(f[2].trim())));
        }
      a.periods = ints(sec.get("periods", ""), ",");
    }
  }

  private static int[] ints(String v, String separator) {
    return v.isBlank() ? new int[0] : Arrays.stream(v.split(separator)).mapToInt(x -> Integer.parseInt(x.trim())).toArray();
  }

  // cmd 59 (client) / 60 (driver): 2 name, 4 phone. A phone is needed, once per driver. Empty reply.
  static Wire.Body invite(Account a, Wire.Request r) throws Failure {
    String name = r.root.str(2), phone = r.root.str(4);
    if (phone == null || phone.isBlank()) throw new Failure(Handlers.ERR_FAILED, "Не указан телефон");
    for (Invite i : a.invites)
      if (i.phone().equals(phone.trim())) throw new Failure(Handlers.ERR_FAILED, "Этот телефон уже приглашён");
    a.invites.add(new Invite(r.cmd == 60, name == null ? "" : name.trim(), phone.trim(), 0));
    return null;
  }

  // cmd 58 -> CarrierListResponse: node(0){64 "title|value" lines}: the driver's invites and bonuses.
  static Wire.Body relationStatistics(Account a) {
    int clients = 0, trips = 0, drivers = 0, orders = 0;
    for (Invite i : a.invites) {
      if (i.driver()) { drivers++; orders += i.done(); } else { clients++; trips += i.done(); }
    }
    int bonus = trips * (Integer) a.flags.getOrDefault("clientBonusAmount", 0) + orders * (Integer) a.flags.getOrDefault("driverBonusAmount", 0);
    return lines("Приглашено клиентов|" + clients, "Поездок клиентов|" + trips,
        "Приглашено водителей|" + drivers, "Заказов водителей|" + orders, "Начислено Башей|" + bonus);
  }

  // cmd 52 -> BalanceItemsResponse: node(0){10 table id; 65 periods}+N x node(0){44 name; 65 1 = the driver works it}.
  static Wire.Body timeTable(DispatchState s, Account a) {
    Wire.Body b = new Wire.Body().node(0, s.timetable.size(), 10, s.timetableId, 65, s.timetable.size());
    for (int i = 0; i < s.timetable.size(); i++) b.node(0, 0, 44, s.timetable.get(i).name(), 65, works(a, i) ? 1 : 0);
    return b;
  }

  // cmd 53 (65 = a count per period, in the order of reply 52): the driver works those not 0. Empty reply.
  static Wire.Body saveTimeTable(DispatchState s, Account a, Wire.Request r) throws Failure {
    int[] counts = r.root.ints(65);
    if (counts.length != s.timetable.size()) throw new Failure(Handlers.ERR_FAILED, "Расписание изменилось, откройте его заново");
    a.periods = java.util.stream.IntStream.range(0, counts.length).filter(i -> counts[i] != 0).toArray();
    return null;
  }

  // cmd 57 -> CarrierListResponse: "period|drivers working it" (the accounts and the others of the data).
  static Wire.Body driversTimetable(DispatchState s) {
    String[] l = new String[s.timetable.size()];
    for (int i = 0; i < l.length; i++) {
      int n = s.timetable.get(i).otherDrivers();
      for (Account a : s.accounts.values()) if (works(a, i)) n++;
      l[i] = s.timetable.get(i).name() + "|" + n;
    }
    return lines(l);
  }

  private static boolean works(Account a, int period) {
    for (int p : a.periods) if (p == period) return true;
    return false;
  }

  // cmd 54 (22 = "streetId;house;name" or "" to clear) -> TextResponse: node(0){2 the address now set}.
  static Wire.Body wantedAddress(DispatchState s, Account a, Wire.Request r) throws Failure {
    String v = r.root.str(22) == null ? "" : r.root.str(22);
    if (!v.isEmpty()) {
      String[] f = v.split(";");
      if (s.streets.stream().noneMatch(st -> String.valueOf(st.id()).equals(f[0]))) throw new Failure(Handlers.ERR_NOT_FOUND, "Улица не найдена");
    }
    a.flags.put("wantedAddress", v);
    return new Wire.Body().node(0, 0, 2, v);
  }

  // cmd 44 -> CarrierListResponse: the foreman's figures, counted from the drivers and orders now.
  static Wire.Body foremanStatistics(DispatchState s) {
    int working = 0, onBreak = 0, free = 0, taken = 0, done = 0;
    for (Account a : s.accounts.values()) { if (a.status == 1) working++; if (a.status == 2) onBreak++; }
    for (Order o : s.orders) {
      if (o.isFree()) free++;
      else if (o.status == Order.DONE) done++;
      else if (o.driver != null) taken++;
    }
    return lines("Водителей|" + s.accounts.size(), "На линии|" + working, "На перерыве|" + onBreak,
        "Свободных заказов|" + free, "Заказов в работе|" + taken, "Выполнено заказов|" + done);
  }

  private static Wire.Body lines(String... l) {
    return new Wire.Body().node(0, 0, 64, l);
  }
}
