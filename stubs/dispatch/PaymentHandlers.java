// Stand-in for the dispatch server's card payments: top-ups through the bank's pay page (cmd 83
// with attr 40 = 3 createPayment, 40 = 2 checkPayment; the open one goes out as the AcquiringOrder
// of reply 9's attr 135), bound cards (cmd 84) and the balance side of pay-outs (asked by the
// HTTPS stand-in, stubs/https). The bank itself is a map of BankOrders: its pay page is served by
// the HTTPS stand-in, and it answers unpaid until a test sets BankOrder.paid. Data: payments.txt.
package dispatch;

import dispatch.DispatchState.Account;
import dispatch.DispatchState.BankOrder;
import dispatch.DispatchState.Card;
import dispatch.Handlers.Failure;
import java.io.IOException;
import java.nio.file.Path;
import org.w3c.dom.Element;

public final class PaymentHandlers {
  private PaymentHandlers() {}

  /**
   * payments.txt: [acquiring] min (least top-up), pay_page (the bank's pay page, the BankOrderId
   * is appended); [payout] fee_percent, fee_min (whole units); [sbp] bank = code | name
   * (repeatable); [<login>] acquiring_kind (login map acquiringkind: 0 none, 1 Sberbank, 2
   * YooKassa), pay_to_card (login map paytodrivercardenabled), card = binding id | masked number
   * | expiry (repeatable).
   */
  static void load(DispatchState s, Path dir) throws IOException {
    for (DataLoader.Section sec : DataLoader.read(dir.resolve("payments.txt"))) {
      switch (sec.name()) {
        case "acquiring" -> { s.minTopUp = sec.getInt("min", 1); s.payPage = sec.get("pay_page", ""); }
        case "payout" -> { s.payoutFeePercent = sec.getInt("fee_percent", 0); s.payoutFeeMin = sec.getInt("fee_min", 0); }
        case "sbp" -> {
          for (String b : sec.all("bank")) {
            String[] f = b.split("\\|", 2);
            s.sbpBanks.put(f[0].trim(), f[1].trim());
          }
        }
        default -> {
          Account a = s.account(sec.name());
          if (a == null) throw new IOException("payments.txt: no account " + sec.name());
          a.flags.put("acquiringkind", sec.getInt("acquiring_kind", 0));
          a.flags.put("paytodrivercardenabled", Boolean.parseBoolean(sec.get("pay_to_card", "false")));
          for (String c : sec.all("card")) {
            String[] f = c.split("\\|", 3);
            a.cards.add(new Card(f[0].trim(), f[1].trim(), f[2].trim()));
          }
        }
      }
    }
  }

  // cmd 83: attr 40 = 1 chat line (ChatHandlers.send), 2 checkPayment, 3 createPayment.
  static Wire.Body chatOrPayment(DispatchState s, Account a, Wire.Request r) throws Failure {
    return switch (r.root.integer(40, 0)) {
      case 2 -> checkPayment(s, a, r);
      case 3 -> createPayment(s, a, r);
      default -> ChatHandlers.send(a, r);
    };
  }

  // createPayment (attr 34 = amount, 22 = receipt e-mail): the bank registers the order at once
  // (State 2, its pay page ready); it replaces any open one. Empty reply.
  private static Wire.Body createPayment(DispatchState s, Account a, Wire.Request r) throws Failure {
    int amount = r.root.integer(34, 0);
    if (amount < s.minTopUp) throw new Failure(Handlers.ERR_FAILED, "Минимальная сумма пополнения " + s.minTopUp);
    a.topUp = order(s, a, amount, null);
    return null;
  }

  // checkPayment (attr 23 = BankOrderId): asks the bank. Paid: the balance gets the sum and the
  // next reply 9 says State 3. Unpaid: the top-up is dropped and the reply is an error.
  private static Wire.Body checkPayment(DispatchState s, Account a, Wire.Request r) throws Failure {
    BankOrder o = s.bankOrders.get(r.root.str(23));
    if (o == null || !o.login.equals(a.login)) throw new Failure(Handlers.ERR_NOT_FOUND, "Платёж не найден");
    settle(a, o);
    if (o.paid) return null;
    if (a.topUp == o) a.topUp = null;
    throw new Failure(Handlers.ERR_FAILED, "Платёж не оплачен");
  }

  /**
   * Reply 9's attr 135: {@code <OrderState><AcquiringOrder State PayUrl BankOrderId/></OrderState>}
   * for the open top-up (State 2 waiting for the card, 3 paid: said once, then the top-up is
   * closed), "" without one. Paid card payments are put on the balance here too.
   */
  static String orderState(DispatchState s, Account a) {
    for (BankOrder o : s.bankOrders.values()) if (o.login.equals(a.login)) settle(a, o);
    BankOrder o = a.topUp;
    if (o == null) return "";
    if (o.paid) a.topUp = null;
    return "<AcquiringOrder State=\"" + (o.paid ? 3 : 2) + "\" PayUrl=\"" + xml(s.payPage + o.id)
        + "\" BankOrderId=\"" + o.id + "\"/>";
  }

  // cmd 84 (attr 40 = <CardBinding Command="n" .../>) -> TextNode: node(0){135 <CardBinding Command="n" .../>}.
  // 1 bind a card: the pay page of a new binding order (PayUrl); 2 the binding form finished: the
  // card is bound if the bank says so; 3 pay Cost with the card BindingId (put on the balance
  // once the bank says paid); 4 the cards (BindingInfoList); 5 delete the card BindingId;
  // 6 cancel the binding.
  static Wire.Body cards(DispatchState s, Account a, Wire.Request r) throws Failure {
    Element q;
    try {
      q = Handlers.parseXml(r.root.str(40));
    } catch (Exception e) {
      throw new Failure(Handlers.ERR_FAILED, "Неверная команда привязки карты");
    }
    int command = Integer.parseInt(q.getAttribute("Command"));
    StringBuilder x = new StringBuilder("<CardBinding Command=\"" + command + "\"");
    switch (command) {
      case 1 -> {
        a.binding = order(s, a, 0, "");
        x.append(" PayUrl=\"").append(xml(s.payPage + a.binding.id)).append("\"");
      }
      case 2 -> {
        if (a.binding != null && a.binding.paid) a.cards.add(new Card("b-" + a.binding.id, "400000XXXXXX" + (1000 + s.bankOrders.size()), "1230"));
        a.binding = null;
      }
      case 3 -> {
        Card c = card(a, q.getAttribute("BindingId"));
        int cost = Integer.parseInt(q.getAttribute("Cost"));
        if (cost < s.minTopUp) throw new Failure(Handlers.ERR_FAILED, "Минимальная сумма пополнения " + s.minTopUp);
        order(s, a, cost, c.bindingId());
      }
      case 4 -> {
        x.append("><BindingInfoList>");
        for (Card c : a.cards)
          x.append("<BindingInfo BindingId=\"").append(xml(c.bindingId())).append("\" MaskedPan=\"").append(xml(c.maskedPan()))
              .append("\" ExpiryDate=\"").append(xml(c.expiry())).append("\"/>");
        return new Wire.Body().node(0, 0, 135, x.append("</BindingInfoList></CardBinding>").toString());
      }
      case 5 -> a.cards.remove(card(a, q.getAttribute("BindingId")));
      case 6 -> a.binding = null;
      default -> throw new Failure(Handlers.ERR_FAILED, "Неизвестная команда привязки карты " + command);
    }
    return new Wire.Body().node(0, 0, 135, x.append("/>").toString());
  }

  private static Card card(Account a, String bindingId) throws Failure {
    for (Card c : a.cards) if (c.bindingId().equals(bindingId)) return c;
    throw new Failure(Handlers.ERR_NOT_FOUND, "Карта не найдена");
  }

  /** A new order at the bank: top-up (bindingId null), payment with a bound card, or binding (""). */
  private static BankOrder order(DispatchState s, Account a, int amount, String bindingId) {
    BankOrder o = new BankOrder("SB" + (100001 + s.bankOrders.size()), a.login, amount, bindingId);
    s.bankOrders.put(o.id, o);
    return o;
  }

  /** Puts a paid top-up or card payment on the balance, once. */
  private static void settle(Account a, BankOrder o) {
    if (!o.paid || o.credited || o.amount == 0) return;
    o.credited = true;
    FinanceHandlers.change(a, o.amount, "Пополнение картой", "Заказ " + o.id);
  }

  /** The pay-out fee for {@code amount} hundredths: fee_percent of it, at least fee_min, rounded up to whole units. */
  public static long payoutFee(DispatchState s, long amount) {
    long fee = Math.max(s.payoutFeeMin * 100L, (amount * s.payoutFeePercent + 99) / 100);
    return (fee + 99) / 100 * 100;
  }

  /**
   * Pays {@code amount} hundredths plus the fee out of the driver's balance, recorded in the
   * balance history; refused (IllegalArgumentException) when the balance is short.
   */
  public static void payOut(DispatchState s, Account a, long amount, String title, String comment) {
    long total = amount + payoutFee(s, amount);
    if (amount <= 0) throw new IllegalArgumentException("Неверная сумма");
    if (total > a.balance * 100L) throw new IllegalArgumentException("Недостаточно средств на балансе");
    FinanceHandlers.change(a, (int) -((total + 99) / 100), title, comment);
  }

  private static String xml(String v) {
    return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
