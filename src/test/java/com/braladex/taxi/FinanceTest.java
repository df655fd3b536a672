package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.core.TaxiApplication;
import com.braladex.taxi.activity.About;
import com.braladex.taxi.activity.BalanceHistory;
import com.braladex.taxi.activity.MainInet;
import com.braladex.taxi.activity.Regions;

/** The finance menu and its screens against the dispatch stand-in (stubs/data/finance.txt). */
@RunWith(RobolectricTestRunner.class)
public class FinanceTest extends StandInTest {

    /** Logs in as demo and opens Финансы from the main menu. */
    private Activity finance() throws Exception {
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        clickItem(menu.findViewById(R.id.list), "Финансы");
        return follow();
    }

    /** Clicks the Finance menu item and opens the screen it starts. */
    private Activity item(Activity finance, String text) throws Exception {
        clickItem(finance.findViewById(R.id.menu_list), text);
        return follow();
    }

    private static String toast() {
        // Reads the toast_text view of the latest toast, or "" before any toast, so idleUntil can
        // poll it without a null check.
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The server error the screen showed last. */
    private static String error() {
        // Reads the errorText view instead, the view the error toast layout uses. It returns ""
        // before any toast, like toast().
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.errorText)).getText().toString();
    }

    /** The message of the dialog shown last once it contains text ("" while none). */
    private static String dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a stale dialog from an earlier step cannot satisfy
        // a wait. String.valueOf turns a null message into "null", which matches no expected text.
        return d == null || !d.isShowing() ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void balanceShowsBalancePlansAndOrders() throws Exception {
        Activity finance = finance();
        clickItem(finance.findViewById(R.id.menu_list), "Баланс");
        assertTrue(idleUntil(() -> toast().contains("Ваш баланс: 1500 ₽"), 10000));
        assertTrue(toast().contains("Заказов до суточного плана: 8"));
        assertTrue(toast().contains("Заказов до недельного плана: 40"));
        assertTrue(toast().contains("Заказов за смену: 0"));
    }

    /** Types the phone and goes on to the sum step once the stand-in names the driver. */
    private static Activity transferTo(Activity transfer, String phone) throws Exception {
        ((EditText) transfer.findViewById(R.id.phoneInput)).setText(phone);
        transfer.findViewById(R.id.confirmButton).performClick();
        return transfer;
    }

    @Test
    public void transferMovesSumToKnownDriver() throws Exception {
        Activity transfer = transferTo(item(finance(), "Перевод денег"), "79001110002");
        TextView name = transfer.findViewById(R.id.driverName);
        assertTrue(idleUntil(() -> name.getText().toString().equals("Иванов Иван"), 10000));
        View send = transfer.findViewById(R.id.confirmButton);
        send.performClick();
        // more than the balance: the button is off while asking, and back for another sum
        ((EditText) transfer.findViewById(R.id.sumInput)).setText("2000");
        send.performClick();
        // The send button is disabled while the request is out and enabled again after the refusal
        // toast, so a smaller sum can be sent from the same screen.
        assertFalse(send.isEnabled());
        assertTrue(idleUntil(() -> "Недостаточно средств на балансе".equals(lastToast()), 10000));
        assertTrue(send.isEnabled());
        ((EditText) transfer.findViewById(R.id.sumInput)).setText("100");
        assertEquals("Комиссия 10₽, будет зачислено 90₽", ((TextView) transfer.findViewById(R.id.commissionText)).getText().toString());
        assertEquals("1500₽", ((TextView) transfer.findViewById(R.id.balanceText)).getText().toString());
        send.performClick();
        assertFalse(send.isEnabled());
        assertTrue(idleUntil(() -> dialog().startsWith("Перевод успешно выполнен"), 10000));
        assertEquals(1400, server.state().account("demo").balance);
        assertEquals(-110, server.state().account("ivanov").balance);
    }

    @Test
    public void transferToUnknownPhoneIsRefused() throws Exception {
        Activity transfer = transferTo(item(finance(), "Перевод денег"), "79990000000");
        assertTrue(idleUntil(() -> error().equals("Водитель с номером 79990000000 не найден"), 10000));
        // the screen stays at the phone, for another number
        assertFalse(transfer.isFinishing());
        assertEquals(View.GONE, transfer.findViewById(R.id.driverName).getVisibility());
        // demo's balance stays at 1500 because the lookup failed before any sum was sent.
        assertEquals(1500, server.state().account("demo").balance);
    }

    @Test
    public void historyListsTransferAndOpensDetail() throws Exception {
        Activity finance = finance();
        TaxiApplication.orderManager.requestTransfer("79001110002", 100);
        assertTrue(idleUntil(() -> server.state().account("demo").balance == 1400, 10000));
        Activity history = item(finance, "История баланса");
        ListView list = history.findViewById(R.id.list);
        // newest day first: today's group, the transfer, then the older days
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 6, 10000));
        // Row 1 is the transfer, right under today's group row. Its detail must show -100 ₽ and
        // the 1400 ₽ balance left after it.
        list.performItemClick(null, 1, 0);
        Activity detail = follow();
        assertEquals("Перевод водителю", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("-100 ₽", ((TextView) detail.findViewById(R.id.amount)).getText().toString());
        assertEquals("1400 ₽", ((TextView) detail.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void emptyHistoryShowsOneMessage() throws Exception {
        logIn("ivanov", "qwerty");
        ListView list = open(BalanceHistory.class, null).findViewById(R.id.list);
        assertTrue(idleUntil(() -> list.getEmptyView() != null, 10000));
        ViewGroup parent = (ViewGroup) list.getParent();
        // The child count of the list's parent is taken once the empty view is set. After a trip
        // to About and back, the history is requested a second time (two 48 requests), and the
        // count must not change, so no second empty message is added.
        int children = parent.getChildCount();
        // back to the screen: the history, asked again, is still empty
        open(About.class, null);
        back();
        assertTrue(idleUntil(() -> server.state().requests(48).size() == 2, 10000));
        poll();
        assertEquals(children, parent.getChildCount());
    }

    @Test
    public void incomeOfPastDayIsShown() throws Exception {
        Activity income = item(finance(), "Доход");
        TextView total = income.findViewById(R.id.income_total);
        assertTrue(idleUntil(() -> total.getText().toString().equals("0 ₽"), 10000));
        income.findViewById(R.id.date_selector).performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // If yesterday falls in the previous month, the calendar is turned back one month first.
        if (yesterday.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
            income.findViewById(R.id.view_calendar_previous_button).performClick();
        RecyclerView days = income.findViewById(R.id.view_calendar_day_grid);
        idleUntil(() -> days.getChildCount() > 0, 5000);
        View day = null;
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView cell = days.getChildAt(i).findViewById(R.id.calendar_day_text);
            // Only a clickable cell showing yesterday's day number is taken, so cells that cannot
            // be chosen but show the same number are skipped.
            if (cell.isClickable() && cell.getText().toString().equals(String.valueOf(yesterday.get(Calendar.DATE)))) day = cell;
        }
        day.performClick();
        // 2400 for the orders - 240 commission - 50 shift start + 100 compensation
        assertTrue(idleUntil(() -> total.getText().toString().equals("2210 ₽"), 10000));
        ListView rows = income.findViewById(R.id.income_list);
        assertEquals(6, rows.getAdapter().getCount());
    }

    @Test
    public void creditIsOfferedAndTaken() throws Exception {
        Activity finance = finance();
        clickItem(finance.findViewById(R.id.menu_list), "Кредит");
        assertTrue(idleUntil(() -> dialog().equals("Получить кредит 1000 ₽?"), 10000));
        confirm();
        assertTrue(idleUntil(() -> dialog().startsWith("Кредитные средства успешно зачислены"), 10000));
        assertEquals(2500, server.state().account("demo").balance);
        // the whole credit is taken: the next offer is what is left
        clickItem(finance.findViewById(R.id.menu_list), "Кредит");
        assertTrue(idleUntil(() -> dialog().equals("Получить кредит 0 ₽?"), 10000));
    }

    @Test
    public void unlimitIsBoughtAndBalanceFalls() throws Exception {
        Activity finance = finance();
        Activity unlimit = item(finance, "Купить безлимит");
        ListView offers = unlimit.findViewById(R.id.unlimit_list);
        assertEquals(3, offers.getAdapter().getCount()); // two offers and the note
        // The wait lets the list lay out its child views before getChildAt picks one.
        idleUntil(() -> offers.getChildCount() == 3, 5000);
        // Row 1 is chosen. Buying it sends a request 85 whose field 65 is 2 and leaves demo's
        // balance at 0.
        offers.getChildAt(1).performClick();
        unlimit.findViewById(R.id.ok_button).performClick();
        assertTrue(idleUntil(() -> dialog().equals("Вы подключили безлимит"), 10000));
        assertEquals(2, server.state().lastRequest(85).root.integer(65, -1));
        assertEquals(0, server.state().account("demo").balance);
        // the running unlimit comes with the next status: the balance shows its time, a new one asks first
        poll();
        assertTrue(idleUntil(() -> TaxiApplication.orderState.unlimitParams != null, 10000));
        unlimit.findViewById(R.id.ok_button).performClick();
        assertTrue(dialog().startsWith("У Вас ещё действует безлимит"));
        back();
        clickItem(finance.findViewById(R.id.menu_list), "Баланс");
        assertTrue(idleUntil(() -> toast().contains("осталось: "), 10000));
    }

    @Test
    public void driversPerStandAreListed() throws Exception {
        logIn("demo", "demo");
        Activity regions = open(Regions.class, null);
        // Options item 10 of Regions opens the per-stand count. Its rows are "name|count" strings,
        // and row 1 must be "Вокзал|3".
        org.robolectric.Shadows.shadowOf(regions).clickMenuItem(10);
        Activity stats = follow();
        ListView list = stats.findViewById(R.id.menu_list);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6, 10000));
        assertEquals("Вокзал|3", list.getAdapter().getItem(1));
    }

    @Test
    public void leaderboardListsDrivers() throws Exception {
        Activity top = item(finance(), "ТОП 100");
        ListView list = top.findViewById(R.id.list_view);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
        // Each leaderboard row begins with its rank, so the first row starts with "1. ".
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("1. "));
    }
}
