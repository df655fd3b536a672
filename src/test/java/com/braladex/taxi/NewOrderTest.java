/*
 * Drives the dispatcher screen and the order editors end to end under Robolectric against a local
 * dispatch server. It covers message templates and the call to the dispatcher, a roadside order
 * built from the overview screen, an order built step by step from the orders board menu, and
 * picking a street from those loaded at login. Each editor screen is reached by clicking on the
 * screen before it and awaited with awaitScreen; typed address text is only searched after the
 * screen's 400 ms pause, which typeAddress lets pass on the main looper. Results are checked on
 * the screens and in what the server recorded: requests by code, reports per account and the
 * orders it stored.
 */
package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.NamedItemAdapter;
import app.core.TariffListAdapter;
import com.braladex.taxi.activity.Dispatcher;
import com.braladex.taxi.activity.OrderAddressEdit;
import com.braladex.taxi.activity.OrderComment;
import com.braladex.taxi.activity.OrderEntranceEdit;
import com.braladex.taxi.activity.OrderOverview;
import com.braladex.taxi.activity.OrderPhoneEdit;
import com.braladex.taxi.activity.Regions;
import com.braladex.taxi.activity.SelectStreet;
import dispatch.DispatchState;

/** The dispatcher screen, creating an order through its editors (roadside or from the regions menu), picking a street; against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest extends StandInTest {

    private static String text(Activity screen, int id) {
        // Reads a view's current text; the view with this id must be a TextView or a subclass.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list's rows as they show. */
    private static List<String> rows(ListView list) {
        // Each row is built by the adapter with no view to reuse and read as a TextView, so this
        // works only for lists whose row views are TextViews.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return rows;
    }

    /** The address suggestions shown (none while the list shows the cities). */
    private static List<String> suggestions(ListView list) {
        // While the region field has the focus the list holds cities through a different adapter,
        // so only a NamedItemAdapter counts as address suggestions.
        return list.getAdapter() instanceof NamedItemAdapter ? rows(list) : List.of();
    }

    /** Types into the address field and lets the screen's 400 ms pause before the search go by. */
    private static void typeAddress(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.addressEdit)).setText(text);
        // Moving the looper clock by exactly the pause lets the delayed search run without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private Activity openDispatcher() throws Exception {
        // Every dispatcher test uses the demo account.
        logIn("demo", "demo");
        return open(Dispatcher.class, null);
    }

    @Test
    public void dispatcherSendsATemplateAndCallsTheDispatcher() throws Exception {
        Activity dispatcher = openDispatcher();
        ListView list = dispatcher.findViewById(R.id.listView);
        // The row order matters below: row 3 calls the dispatcher and row 4 starts a roadside
        // order.
        assertEquals(List.of("Опаздываю", "Не могу найти клиента", "Поломка", "Позвонить диспетчеру", "Взять заказ с бордюра"), rows(list));

        // Two templates at once: the second is sent too, not dropped as a copy of the first.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        // Both reports must reach the server; a count of one would mean the second click was
        // dropped.
        assertTrue(idleUntil(() -> server.state().account("demo").reports.size() == 2, 10000));
        assertTrue(idleUntil(() -> "Сообщение отправлено".equals(lastToast()), 10000));
        // Index 1 is the second template sent; the server stores its longer text apart from its
        // title.
        DispatchState.Notice sent = server.state().account("demo").reports.get(1);
        assertEquals("Не могу найти клиента", sent.title);
        assertEquals("Клиент не выходит на связь", sent.text);

        // Without the permission to call, the app explains and asks for it; granted, it calls.
        list.performItemClick(null, 3, 0);
        // The positive button of the explanation dialog goes on to ask for the permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request is made from the dialog's click, so the looper is idled before
        // reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(dispatcher).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Request code 5 with a grant result, as the system would deliver it after the user allows
        // the call.
        dispatcher.onRequestPermissionsResult(5, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = lastStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the dispatcher's number as a tel: URI.
        assertEquals("tel:+70000000000", call.getDataString());
    }

    @Test
    public void roadsideOrderIsFilledInItsEditorsAndSent() throws Exception {
        ((ListView) openDispatcher().findViewById(R.id.listView)).performItemClick(null, 4, 0);
        // The roadside row opens the order overview directly, already filled with roadside
        // defaults.
        Activity overview = awaitScreen(OrderOverview.class, 10000);
        // Pickup reads "Бордюр", destination "По городу", and the button says "Создать".
        assertEquals(List.of("Бордюр", "По городу", "Создать"), List.of(text(overview, R.id.addressView),
                text(overview, R.id.fromAddressView), text(overview, R.id.nextButton)));

        overview.findViewById(R.id.phoneView).performClick();
        Activity phone = awaitScreen(OrderPhoneEdit.class, 10000);
        // Submitting with an empty phone is refused with a toast and no screen is started.
        phone.findViewById(R.id.ButtonPhoneSubmit).performClick();
        assertTrue(idleUntil(() -> "Введите телефон".equals(lastToast()), 5000));
        assertNull(lastStarted());
        ((EditText) phone.findViewById(R.id.EditTextPhone)).setText("+79001234567");
        phone.findViewById(R.id.ButtonPhoneSubmit).performClick();
        // A valid phone returns to the overview, which now shows it.
        overview = awaitScreen(OrderOverview.class, 10000);
        assertEquals("+79001234567", text(overview, R.id.phoneView));

        overview.findViewById(R.id.addressView).performClick();
        Activity from = awaitScreen(OrderAddressEdit.class, 10000);
        // The pickup editor starts in the default city, whose id 1 appears in the search below.
        assertEquals("Город", text(from, R.id.regionEdit));
        typeAddress(from, "лен");
        ListView suggestions = from.findViewById(R.id.listView);
        // Typing "лен" yields exactly these two suggestions.
        assertTrue(idleUntil(() -> suggestions(suggestions).equals(List.of("Ленина 10", "Ленина 12А")), 10000));
        String asked = server.state().lastRequest(73).root.str(112);
        // Field 112 of the latest code-73 request carries the search as attributes: the city id,
        // the typed part and the phone entered earlier.
        assertTrue(asked, asked.contains("CityId=\"1\"") && asked.contains("PartOfAddress=\"лен\"") && asked.contains("Phone=\"+79001234567\""));
        // A picked suggestion fills the field, which is searched for 400 ms later (after the screen has
        // gone, as on a device); that search goes out before the next screen's.
        int searches = server.state().requests(73).size();
        // Row 1 is "Ленина 12А"; picking it copies that text into the address field.
        suggestions.performItemClick(null, 1, 0);
        assertEquals("Ленина 12А", text(from, R.id.addressEdit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The picked text's own search has gone out, shown by the code-73 count rising above the
        // one taken before the pick.
        assertTrue(idleUntil(() -> server.state().requests(73).size() > searches, 5000));
        from.findViewById(R.id.nextButton).performClick();
        Activity entrance = awaitScreen(OrderEntranceEdit.class, 10000);
        ((EditText) entrance.findViewById(R.id.entranceEdit)).setText("3");
        entrance.findViewById(R.id.nextButton).performClick();
        overview = awaitScreen(OrderOverview.class, 10000);
        // The overview joins the street and the entrance as "Ленина 12А, под. 3".
        assertEquals("Ленина 12А, под. 3", text(overview, R.id.addressView));

        overview.findViewById(R.id.fromAddressView).performClick();
        Activity to = awaitScreen(OrderAddressEdit.class, 10000);
        typeAddress(to, "мир");
        ListView toSuggestions = to.findViewById(R.id.listView);
        assertTrue(idleUntil(() -> suggestions(toSuggestions).equals(List.of("Мира 5")), 10000));
        toSuggestions.performItemClick(null, 0, 0);
        to.findViewById(R.id.nextButton).performClick();
        overview = awaitScreen(OrderOverview.class, 10000);
        // The destination is the picked suggestion as is, with no city prefix.
        assertEquals("Мира 5", text(overview, R.id.fromAddressView));
        // typed over and left without Далее, the pickup stays as saved (the order below is sent with it)
        overview.findViewById(R.id.addressView).performClick();
        typeAddress(awaitScreen(OrderAddressEdit.class, 10000), "сад");
        // Leaving by back discards the typed "сад"; the order checked below still has "Ленина 12А"
        // as its pickup.
        back();

        overview.findViewById(R.id.commentView).performClick();
        Activity comment = awaitScreen(OrderComment.class, 10000);
        ((EditText) comment.findViewById(R.id.commentEdit)).setText("С ребёнком");
        comment.findViewById(R.id.sendButton).performClick();
        overview = awaitScreen(OrderOverview.class, 10000);
        assertEquals("С ребёнком", text(overview, R.id.commentView));

        overview.findViewById(R.id.nextButton).performClick();
        assertTrue(idleUntil(() -> "Заказ создан".equals(lastToast()), 10000));
        // After the order is created the app goes to the orders board.
        awaitScreen(Regions.class, 10000);
        // The newest order the server stored is the one just sent.
        DispatchState.Order o = server.state().orders.get(server.state().orders.size() - 1);
        assertEquals(List.of("+79001234567", "Ленина 12А", "3", "Мира 5", "С ребёнком", "demo"),
                List.of(o.phone, o.from, o.entrance, o.to, o.comment, o.driver));
        // The server marks it as a roadside order, which is why the driver field above is "demo".
        assertTrue(o.roadside);
        assertEquals(1, o.fromCity);
    }

    @Test
    public void anOrderIsCreatedStepByStepFromTheRegionsMenu() throws Exception {
        server.state().serverVersion = "7.0.0.2272"; // before UTF-8 strings: the XML requests go as tag 9
        // This account flag is set on the server before the login so the app receives it with the
        // login reply.
        server.state().account("ivanov").flags.put("passDeclarations", true);
        logIn("ivanov", "qwerty");
        Activity regions = open(Regions.class, null);
        RoboMenu menu = new RoboMenu();
        ((Regions) regions).fillOptionsMenu(menu);
        // The item with id 12 is titled "Создать заказ", and clicking it starts the editor chain
        // with the phone screen.
        assertEquals("Создать заказ", menu.findItem(12).getTitle().toString());
        shadowOf(regions).clickMenuItem(12);

        Activity phone = awaitScreen(OrderPhoneEdit.class, 10000);
        ((EditText) phone.findViewById(R.id.EditTextPhone)).setText("+79007654321");
        phone.findViewById(R.id.ButtonPhoneSubmit).performClick();
        Activity from = awaitScreen(OrderAddressEdit.class, 10000);
        assertEquals("Пригород", text(from, R.id.regionEdit)); // the driver's city (tariff 2)
        from.findViewById(R.id.nextButton).performClick(); // at once: the empty street is refused
        assertTrue(idleUntil(() -> "Введите улицу".equals(lastToast()), 5000));
        assertNull(lastStarted());
        // A full street and house typed in one go, which the server returns as a single
        // suggestion.
        typeAddress(from, "Лесная 7");
        ListView fromList = from.findViewById(R.id.listView);
        assertTrue(idleUntil(() -> suggestions(fromList).equals(List.of("Лесная 7")), 10000));
        from.findViewById(R.id.nextButton).performClick();
        Activity entrance = awaitScreen(OrderEntranceEdit.class, 10000);
        // Choosing the main entrance instead of typing a number.
        entrance.findViewById(R.id.radioMainEntrance).performClick();
        entrance.findViewById(R.id.nextButton).performClick();

        Activity to = awaitScreen(OrderAddressEdit.class, 10000);
        EditText region = to.findViewById(R.id.regionEdit);
        // Focus on the region field switches the list from address suggestions to the cities,
        // served by TariffListAdapter.
        region.requestFocus();
        region.setText("гор");
        ListView toList = to.findViewById(R.id.listView);
        assertTrue(toList.getAdapter() instanceof TariffListAdapter);
        assertEquals(List.of("Город", "Пригород"), rows(toList));
        // Row 0 is "Город"; picking it puts the city name in the region field.
        toList.performItemClick(null, 0, 0);
        assertEquals("Город", region.getText().toString());
        typeAddress(to, "Мира 5");
        assertTrue(idleUntil(() -> suggestions(toList).equals(List.of("Мира 5")), 10000));
        to.findViewById(R.id.nextButton).performClick();

        Activity overview = awaitScreen(OrderOverview.class, 10000);
        // The main entrance is shown in words after the street.
        assertEquals("Лесная 7, главный вход", text(overview, R.id.addressView));
        // The destination is shown with the chosen city name before the street.
        assertEquals("Город, Мира 5", text(overview, R.id.fromAddressView));
        overview.findViewById(R.id.nextButton).performClick();
        assertTrue(idleUntil(() -> "Заказ создан".equals(lastToast()), 10000));
        awaitScreen(Regions.class, 10000);
        DispatchState.Order o = server.state().orders.get(server.state().orders.size() - 1);
        // The main entrance is stored as "гл" in the order's entrance field.
        assertEquals(List.of("+79007654321", "Лесная 7", "гл", "Мира 5"), List.of(o.phone, o.from, o.entrance, o.to));
        // The pickup is in city 2, the destination in city 1, and the order is stored with status
        // 0.
        assertEquals(List.of(2, 1, 0), List.of(o.fromCity, o.toCity, o.status));
        assertNull(o.driver); // a public order, not a roadside one of the driver's
    }

    @Test
    public void aStreetIsPickedFromTheStreetsTheLoginLoaded() throws Exception {
        logIn("demo", "demo"); // the login asks for the streets (cmd 55); the reply fills the database
        // Exactly one streets request was made during the login.
        assertEquals(1, server.state().requests(55).size());
        Activity select = open(SelectStreet.class, null);
        ListView list = select.findViewById(R.id.streetList);
        // The five streets from the login's reply, in alphabetical order.
        assertEquals(List.of("Вокзальная", "Ленина", "Мира", "Садовая", "Северная"), rows(list));
        ((EditText) select.findViewById(R.id.streetSearch)).setText("Сад");
        // The search filters the list to one row as typed, awaited because filtering may finish
        // later.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
        list.performItemClick(null, 0, 0);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Choosing a street finishes the screen with RESULT_OK and the street's id, 3 for
        // "Садовая".
        assertEquals(3, shadowOf(select).getResultIntent().getIntExtra("streetId", 0));
    }
}
