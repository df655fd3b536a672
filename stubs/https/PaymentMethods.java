// The HTTPS stand-in's payment methods: SBP banks (getSbpBanks), the pay-out fee
// (getPayToDriverCardTax) and pay-outs to a card or by phone through SBP (payToDriverCard), checked
// against the driver's balance and recorded in its history (dispatch.PaymentHandlers.payOut); and
// the bank's pay page (GET /pay/<BankOrderId>) that AcquiringActivity and CardBindingActivity
// load: it ends on the app's finish or fail marker URL. Amounts are in hundredths, as strings.
package https;

import dispatch.DispatchState;
import dispatch.DispatchState.Account;
import dispatch.DispatchState.BankOrder;
import dispatch.PaymentHandlers;
import https.JsonServer.Call;
import https.JsonServer.Fault;
import java.util.Map;

final class PaymentMethods {
  private PaymentMethods() {}

  /** The app's marker: a pay page navigating to a URL holding finish/fail + it ends the payment. */
  private static final String MARKER = "EC40DE3DB726415EAFA33DA18D021089";

  static void register(JsonServer s) {
    // {} -> {sbpBanks: "id,name" lines}
    s.method("getSbpBanks", c -> {
      StringBuilder lines = new StringBuilder();
      c.state.sbpBanks.forEach((id, name) -> lines.append(id).append(',').append(name).append('\n'));
      return Map.of("sbpBanks", lines.toString());
    });
    // {driverCardAmount} -> {amountWithTax}: the sum with the fee
    s.method("getPayToDriverCardTax", c -> {
      c.driver();
      long amount = amount(c);
      return Map.of("amountWithTax", amount + PaymentHandlers.payoutFee(c.state, amount));
    });
    // {driverCardAmount, accountNumber (card digits or 7 + phone), paymentWay (1 card, 2 SBP), sbpBankId} -> {}
    s.method("payToDriverCard", c -> {
      Account a = c.driver();
      long amount = amount(c);
      String to = c.str("accountNumber"), title, comment;
      if (c.str("paymentWay").equals("2")) {
        String bank = c.state.sbpBanks.get(c.str("sbpBankId"));
        if (bank == null) throw new Fault(1, "Выберите банк получателя", false);
        if (!to.matches("7\\d{10}")) throw new Fault(1, "Неверный номер телефона", false);
        title = "Вывод средств через СБП";
        comment = bank + ", +" + to;
      } else {
        if (!to.matches("\\d{16,19}")) throw new Fault(1, "Неверный номер карты", false);
        title = "Вывод средств на карту";
        comment = "Карта *" + to.substring(to.length() - 4);
      }
      try {
        PaymentHandlers.payOut(c.state, a, amount, title, comment);
      } catch (IllegalArgumentException e) {
        throw new Fault(1, e.getMessage(), false);
      }
      return null;
    });
    s.page("/pay/", PaymentMethods::payPage);
  }

  private static long amount(Call c) throws Fault {
    try {
      return Long.parseLong(c.str("driverCardAmount"));
    } catch (NumberFormatException e) {
      throw new Fault(1, "Неверная сумма", false);
    }
  }

  /** The bank's page for one order: its sum, "Оплатить" (finish marker) and "Отказаться" (fail marker). */
  private static String payPage(DispatchState s, String id) {
    BankOrder o = s.bankOrders.get(id);
    if (o == null) return null;
    String what = o.amount == 0 ? "Привязка карты" : "Оплата " + o.amount + " руб.";
    return "<html><head><meta charset=\"utf-8\"><title>Оплата картой</title></head><body>"
        + "<h3>" + what + "</h3><p>Заказ " + o.id + "</p>"
        + "<p><a id=\"pay\" href=\"/finish" + MARKER + "?orderId=" + o.id + "\">Оплатить</a></p>"
        + "<p><a id=\"cancel\" href=\"/fail" + MARKER + "?orderId=" + o.id + "\">Отказаться</a></p>"
        + "</body></html>";
  }
}
