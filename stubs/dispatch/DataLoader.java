// Stand-in for the dispatch server's database import: fills a DispatchState from the plain data
// files in stubs/data.
//
// Every file is UTF-8 text in one format:
//   # comment                      (whole lines only)
//   [section name]                 starts a record; sections may repeat
//   key = value                    belongs to the last section; keys may repeat (a list)
// Values are trimmed; "\n" in a value stands for a line break. Where a value is TYPED (the flag.*
// keys of accounts.txt and the [settings] keys) it is written type:value, and the type picks the
// attribute tag sent to the client (the tag must match the client's getter, protocol.md §1.5):
//   b:true  i:42  l:1700000000000  d:1.5  s:text  ia:5,10,15 (int[])  sa:one|two (String[])
// A value without a known type prefix is a string.
//
// accounts.txt   [<login>]  password, credo (token for attr 145, optional), id (non-zero),
//                name, balance, status (0 off, 1 working, 2 break), stand (stand id, 0 = none),
//                tariff_id, tariff_name, tariff_status, code, bonus, last_chat_id (chat read mark),
//                flag.<key> = typed value   -> the login reply's string map
//                message = title | text | time text -> dispatcher messages (repeatable)
// settings.txt   [server]   version, min_app_version ("" or "major.minor"), dispatcher_phone
//                [settings] <key> = typed value   -> the settings map of reply 1
// regions.txt    [<region id>]  name, stand = id | name | other drivers there (repeatable)
// templates.txt  [template] title, text            (one section per template)
// streets.txt    [streets]  version (a long), street = id | name (repeatable)
// corp_info.txt  [<section name>] caption (defaults to the name), text
// orders.txt     (optional) [<order id>] status, kind (0 city, 1 preorder, 2 interurban), stand,
//                cost, service_type, from, to, from_pos, to_pos ("lon lat"), comment,
//                time (epoch ms), driver (login; omit for a public order), phone,
//                price_at_end (true: the dispatcher names the cost when the order is done)
// finance.txt  phones, plans, credit, history, income and unlimit offers: see FinanceHandlers.java
// payments.txt   top-up minimum and pay page, pay-out fee, SBP banks, per driver acquiring kind,
//                pay-outs on or off and bound cards: see PaymentHandlers.java
// shift.txt      (optional) work parameters per driver: see ShiftHandlers.java
// cities.txt     (optional) [<city id = tariff id>] name, address = street | house | letter
//                (repeatable; the addresses cmd 73 suggests): see NewOrderHandlers.java
// other_version.txt  referrals, timetable, wanted address: see OtherVersionHandlers.java
// chat.txt       (optional) [<login>] message = id | time (epoch ms) | sender | text (repeatable;
//                sender "driver" = the driver's own line)
// photo_reports.txt (optional) photo reports the dispatcher asks for: see HiringHandlers.java
// hiring.txt     (optional) new drivers' hiring requests (HTTPS stand-in): see HiringHandlers.java
// monitoring.txt (optional) [<call sign>] pos = lon lat, color = ARGB int: other drivers on the map
package dispatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class DataLoader {
  private DataLoader() {}

  /** One [section] with its key = value lines in file order. */
  record Section(String name, List<String[]> entries) {
    String get(String key, String dflt) {
      for (String[] e : entries) if (e[0].equals(key)) return e[1];
      return dflt;
    }
    int getInt(String key, int dflt) { String v = get(key, null); return v == null || v.isEmpty() ? dflt : Integer.parseInt(v); }
    long getLong(String key, long dflt) { String v = get(key, null); return v == null || v.isEmpty() ? dflt : Long.parseLong(v); }
    List<String> all(String key) {
      List<String> r = new ArrayList<>();
      for (String[] e : entries) if (e[0].equals(key)) r.add(e[1]);
      return r;
    }
  }

  static DispatchState load(Path dir) throws IOException {
    DispatchState s = new DispatchState();
    for (Section a : read(dir.resolve("accounts.txt"))) s.accounts.put(a.name, account(a));
    for (Section sec : read(dir.resolve("settings.txt"))) {
      if (sec.name.equals("server")) {
        s.serverVersion = sec.get("version", s.serverVersion);
        s.minAppVersion = sec.get("min_app_version", s.minAppVersion);
        s.dispatcherPhone = sec.get("dispatcher_phone", s.dispatcherPhone);
      } else if (sec.name.equals("settings")) {
        for (String[] e : sec.entries) s.settings.put(e[0], typed(e[1]));
      }
    }
    for (Section sec : read(dir.resolve("regions.txt"))) {
      DispatchState.Region r = new DispatchState.Region(Integer.parseInt(sec.name), sec.get("name", sec.name));
      for (String st : sec.all("stand")) {
        String[] f = fields(st, 3);
        r.stands.add(new DispatchState.Stand(Integer.parseInt(f[0]), f[1], f[2].isEmpty() ? 0 : Integer.parseInt(f[2])));
      }
      s.regions.add(r);
    }
    for (Section sec : read(dir.resolve("templates.txt")))
      s.templates.add(new DispatchState.Template(sec.get("title", ""), sec.get("text", "")));
    for (Section sec : read(dir.resolve("streets.txt"))) {
      s.streetsVersion = sec.getLong("version", s.streetsVersion);
      for (String st : sec.all("street")) {
        String[] f = fields(st, 2);
        s.streets.add(new DispatchState.Street(Integer.parseInt(f[0]), f[1]));
      }
    }
    for (Section sec : read(dir.resolve("corp_info.txt")))
      s.corpInfo.put(sec.name, new DispatchState.CorpSection(sec.name, sec.get("caption", sec.name), sec.get("text", "")));
    for (Section sec : read(dir.resolve("orders.txt"))) s.orders.add(order(sec));
    FinanceHandlers.load(s, dir);
    PaymentHandlers.load(s, dir);
    ShiftHandlers.load(s, dir);
    NewOrderHandlers.load(s, dir);
    HiringHandlers.load(s, dir);
    for (Section sec : read(dir.resolve("chat.txt"))) ChatHandlers.load(s, sec);
    for (Section sec : read(dir.resolve("monitoring.txt"))) MonitoringHandlers.load(s, sec);
    OtherVersionHandlers.load(s, dir);
    for (Section sec : read(dir.resolve("zones.txt"))) TripHandlers.load(s, sec);
    return s;
  }

  private static DispatchState.Account account(Section sec) {
    DispatchState.Account a = new DispatchState.Account();
    a.login = sec.name;
    a.password = sec.get("password", "");
    a.credo = sec.get("credo", "");
    a.id = sec.getInt("id", 0);
    if (a.id == 0) throw new IllegalArgumentException("account " + a.login + ": id must be non-zero");
    a.name = sec.get("name", a.login);
    a.balance = sec.getInt("balance", 0);
    a.status = sec.getInt("status", 0);
    a.standId = sec.getInt("stand", 0);
    a.tariffId = sec.getInt("tariff_id", 0);
    a.tariffName = sec.get("tariff_name", "");
    a.tariffStatus = sec.getInt("tariff_status", 1);
    a.code = sec.get("code", "");
    a.bonus = sec.getInt("bonus", 0);
    a.lastChatId = sec.getInt("last_chat_id", 0);
    for (String[] e : sec.entries) if (e[0].startsWith("flag.")) a.flags.put(e[0].substring(5), typed(e[1]));
    for (String m : sec.all("message")) {
      String[] f = fields(m, 3);
      a.messages.add(new DispatchState.Notice(a.messages.size() + 1, f[0], f[1]));
      a.messages.get(a.messages.size() - 1).details = f[2];
    }
    return a;
  }

  private static DispatchState.Order order(Section sec) {
    DispatchState.Order o = new DispatchState.Order();
    o.id = Integer.parseInt(sec.name);
    o.status = sec.getInt("status", 0);
    o.kind = sec.getInt("kind", 0);
    o.standId = sec.getInt("stand", 0);
    o.cost = sec.getInt("cost", 0);
    o.serviceType = sec.getInt("service_type", 0);
    o.from = sec.get("from", "");
    o.to = sec.get("to", "");
    o.fromPos = sec.get("from_pos", o.fromPos);
    o.toPos = sec.get("to_pos", o.toPos);
    o.comment = sec.get("comment", "");
    o.time = sec.getLong("time", 0);
    o.driver = sec.get("driver", null);
    o.phone = sec.get("phone", "");
    o.priceAtEnd = Boolean.parseBoolean(sec.get("price_at_end", "false"));
    return o;
  }

  /** Parses a type:value string (see the header) into the Java type that selects the wire tag. */
  static Object typed(String v) {
    int c = v.indexOf(':');
    String type = c < 0 ? "" : v.substring(0, c), x = c < 0 ? v : v.substring(c + 1).trim();
    switch (type) {
      case "b": return Boolean.parseBoolean(x) || x.equals("1");
      case "i": return Integer.parseInt(x);
      case "l": return Long.parseLong(x);
      case "d": return Double.parseDouble(x);
      case "s": return x;
      case "ia": {
        if (x.isEmpty()) return new int[0];
        String[] p = x.split(",");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i].trim());
        return r;
      }
      case "sa": {
        if (x.isEmpty()) return new String[0];
        String[] p = x.split("\\|");
        for (int i = 0; i < p.length; i++) p[i] = p[i].trim();
        return p;
      }
      default: return v;
    }
  }

  /** Splits "a | b | c" into exactly n trimmed fields (missing ones are ""). */
  private static String[] fields(String v, int n) {
    String[] p = v.split("\\|", n), r = new String[n];
    for (int i = 0; i < n; i++) r[i] = i < p.length ? p[i].trim() : "";
    return r;
  }

  /** Reads one data file; a missing file gives no sections. */
  static List<Section> read(Path file) throws IOException {
    List<Section> out = new ArrayList<>();
    if (!Files.exists(file)) return out;
    Section cur = null;
    int no = 0;
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      no++;
      String t = line.strip();
      if (t.isEmpty() || t.startsWith("#")) continue;
      if (t.startsWith("[") && t.endsWith("]")) {
        out.add(cur = new Section(t.substring(1, t.length() - 1).trim(), new ArrayList<>()));
        continue;
      }
      int eq = t.indexOf('=');
      if (eq < 0 || cur == null) throw new IOException(file + ":" + no + ": expected [section] or key = value");
      cur.entries.add(new String[] {t.substring(0, eq).trim(), t.substring(eq + 1).trim().replace("\\n", "\n")});
    }
    return out;
  }
}
