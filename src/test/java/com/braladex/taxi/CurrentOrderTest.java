package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.Manifest;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.TaxiApplication;
import com.braladex.taxi.activity.CurrentOrder;
import com.braladex.taxi.activity.CurrentOrdersActivity;
import com.braladex.taxi.activity.OrderAddressEdit;
import com.braladex.taxi.activity.OrderEntranceEdit;
import com.braladex.taxi.activity.OrderOverview;
import com.braladex.taxi.activity.Regions;
import com.braladex.taxi.activity.StopoverActivity;
import com.braladex.taxi.activity.ShowAddress;
import com.braladex.taxi.activity.QRPaymentKindActivity;
import com.braladex.taxi.activity.QRCodeActivity;
import ui.NoLocationActivity;
import dispatch.DispatchState;

/** The current order: status steps, calls, stops, maps, refusals and QR payment. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest extends StandInTest {

    /** Logged in with order {@code id} taken by the driver, priced by the dispatcher at the end, on its current-order screen. */
    private Activity current(int id) throws Exception {
        logIn("demo", "demo");
        DispatchState.Order o = server.state().order(id);
        o.driver = "demo";
        o.status = 1;
        o.priceAtEnd = true;
        poll();
        assertTrue(idleUntil(() -> TaxiApplication.orderState.findOrderById(id) != null, 5000));
        return open(CurrentOrder.class, new Intent().putExtra("orderId", id));
    }

    /** Presses the status button and waits until the stand-in and the app hold {@code status}. */
    private void press(Activity screen, int id, int status) throws Exception {
        screen.findViewById(R.id.CurrentOrder_status).performClick();
        // Some status steps ask for confirmation and others do not. Only a dialog that is still
        // showing gets its positive button clicked, so a dismissed dialog from an earlier step is
        // never clicked again.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> server.state().order(id).status == status, 5000));
        // The app's copy is looked up once, and the wait passes at once if it is already null.
        // Otherwise it passes when that copy has the new status, or when the target is DONE, for
        // which the app's copy need not match.
        app.core.City mine = TaxiApplication.orderState.findOrderById(id);
        assertTrue(idleUntil(() -> mine == null || mine.status == status || status == DispatchState.Order.DONE, 5000));
    }

    @Test
    public void orderGoesOnPlaceDriveAndComplete() throws Exception {
        Activity screen = current(5001);
        Button status = screen.findViewById(R.id.CurrentOrder_status);
        // With status 1 the button reads "На месте". A press to 2 turns it to "Повёз" with the
        // toast "Ждите клиента". A press to 3 turns it to "Выполнил" with "Счастливого пути".
        assertEquals("На месте", status.getText().toString());
        press(screen, 5001, 2);
        assertTrue(idleUntil(() -> "Повёз".contentEquals(status.getText()), 5000));
        assertEquals("Ждите клиента", lastToast());
        // a two-point order without a fixed price routes straight to its destination: the navigator is asked
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.CurrentOrder_route).getVisibility());
        screen.findViewById(R.id.CurrentOrder_route).performClick();
        // No navigator is registered with the package manager here, so the route button only asks
        // for one. The dialog is dismissed so the next press() sees it as not showing and leaves
        // its buttons alone.
        assertEquals("Укажите навигатор для построения маршрута", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        press(screen, 5001, 3);
        assertTrue(idleUntil(() -> "Выполнил".contentEquals(status.getText()), 5000));
        assertEquals("Счастливого пути", lastToast());
        press(screen, 5001, DispatchState.Order.DONE);
        assertEquals(1, server.state().requests(33).size());
        assertTrue(idleUntil(screen::isFinishing, 5000));
        awaitScreen(Regions.class, 5000);
    }

    @Test
    public void severalCurrentOrdersAreListedAndEachOpens() throws Exception {
        logIn("demo", "demo");
        for (int id : new int[] {5001, 5002}) {
            server.state().order(id).driver = "demo";
            server.state().order(id).status = 1;
        }
        poll();
        assertTrue(idleUntil(() -> TaxiApplication.orderState.driverOrders.size() == 2, 5000));
        Activity regions = open(Regions.class, null);
        android.widget.AbsListView board = regions.findViewById(R.id.region_list);
        // A one-element array lets the lambda store the index it finds. The scan is repeated on
        // each idle pass until the adapter has a row whose item prints as "Current", the row that
        // opens CurrentOrdersActivity.
        int[] row = {-1};
        assertTrue(idleUntil(() -> {
            for (int i = 0; i < board.getCount(); i++)
                if ("Current".equals(String.valueOf(board.getAdapter().getItem(i)))) row[0] = i;
            return row[0] >= 0;
        }, 5000));
        board.performItemClick(null, row[0], 0);
        ListView orders = awaitScreen(CurrentOrdersActivity.class, 5000).findViewById(R.id.listView);
        assertEquals(2, orders.getCount());
        orders.performItemClick(null, 1, 0);
        Activity second = awaitScreen(CurrentOrder.class, 5000);
        // The second row's order id must arrive as the orderId extra, so the list position maps to
        // the right order whichever way the two ids are sorted.
        assertEquals(((app.core.City) orders.getItemAtPosition(1)).id, second.getIntent().getIntExtra("orderId", 0));
    }

    /** The intent the app started last, once it is one of this action. */
    private Intent awaitAction(String action) throws Exception {
        Intent[] started = new Intent[1];
        // The latest started intent is read again on every idle pass and kept in the array. The
        // wait ends only when that newest intent has the wanted action, so an older intent with
        // another action does not count.
        assertTrue("no " + action, idleUntil(() -> (started[0] = lastStarted()) != null && action.equals(started[0].getAction()), 5000));
        return started[0];
    }

    @Test
    public void clientIsCalledAndNumberCopiedFromThePhone() throws Exception {
        // CALL_PHONE is granted before the screen opens, because both calls below are expected as
        // ACTION_CALL intents.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The comment holds a second number written with spaces, brackets and dashes. Calling it
        // from the context menu must dial tel:89123456789, with only its digits.
        server.state().order(5001).comment = "Перезвонить 8 (912) 345-67-89";
        Activity screen = current(5001);
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("tel:" + server.state().order(5001).phone, awaitAction(Intent.ACTION_CALL).getDataString());
        assertEquals(1, server.state().order(5001).calls);

        TextView phone = screen.findViewById(R.id.CurrentOrder_phone);
        assertTrue(phone.performLongClick());
        // After the long press on the phone field, context item 1 dials the number found in the
        // comment. Context item 0 copies the field's text to the clipboard.
        screen.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("tel:89123456789", awaitAction(Intent.ACTION_CALL).getDataString());
        screen.onContextItemSelected(new RoboMenuItem(0));
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals(phone.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void stopIsAddedOnTheWay() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server.state().order(5001).cashless = true;
        Activity screen = current(5001);
        press(screen, 5001, 2);
        press(screen, 5001, 3);
        // A GPS fix at latitude 55.76, longitude 37.62 is fed to the shadow LocationManager. The
        // stop screen is opened only after the tracker's location stops being invalid.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLongitude(37.6200);
        fix.setLatitude(55.7600);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
        assertTrue(idleUntil(() -> !TaxiApplication.locationTracker.getLocation().isInvalid(), 5000));
        lastStarted();
        screen.onOptionsItemSelected(new RoboMenuItem(9));
        Activity stops = awaitScreen(StopoverActivity.class, 5000);
        ListView list = stops.findViewById(R.id.list);
        assertEquals(3, list.getCount()); // from, "add a stop", to
        list.performItemClick(null, 1, 0);
        assertTrue(idleUntil(() -> server.state().order(5001).stops == 1, 5000));
        assertTrue(idleUntil(stops::isFinishing, 5000));
        back();
        poll(); // the route now has the stop, begun: the trip goes on from it
        Button status = screen.findViewById(R.id.CurrentOrder_status);
        assertTrue(idleUntil(() -> "Продолжить поездку".contentEquals(status.getText()), 5000));
        // The status button now reads "Продолжить поездку". Pressing it must send a request 16
        // whose field 34 is 1, and after the next poll the button is back to "Выполнил".
        status.performClick();
        assertTrue(idleUntil(() -> server.state().lastRequest(16).root.integer(34, 0) == 1, 5000));
        poll();
        assertTrue(idleUntil(() -> "Выполнил".contentEquals(status.getText()), 5000));
    }

    @Test
    public void orderIsPassedOnInDispatcherMode() throws Exception {
        // Both flags are set before current() logs in, so they reach the app at login. With them,
        // options item 4 is titled "Передать заказ".
        server.state().account("demo").flags.put("is_gdgv", true);
        server.state().account("demo").flags.put("passDeclarations", true);
        Activity screen = current(5001);
        assertEquals("Передать заказ", shadowOf(screen).getOptionsMenu().findItem(4).getTitle().toString());
        DispatchState.Order o = server.state().order(5001);
        o.fromCity = o.toCity = 1; // Город, where the editors check the addresses
        o.to = "Мира 5";
        lastStarted();
        shadowOf(screen).clickMenuItem(4);
        Activity from = awaitScreen(OrderAddressEdit.class, 5000); // the order's editors, ending in "Передать"
        assertEquals(5001, server.state().lastRequest(74).root.integer(23, 0));
        from.findViewById(R.id.nextButton).performClick();
        awaitScreen(OrderEntranceEdit.class, 5000).findViewById(R.id.nextButton).performClick();
        awaitScreen(OrderAddressEdit.class, 5000).findViewById(R.id.nextButton).performClick();
        awaitScreen(OrderOverview.class, 5000).findViewById(R.id.nextButton).performClick();
        assertTrue(idleUntil(() -> server.state().lastRequest(75) != null, 5000));
        assertEquals(null, server.state().order(5001).driver); // handed back to the dispatcher
    }

    @Test
    public void orderIsRefusedWithReason() throws Exception {
        Activity screen = current(5001);
        screen.onOptionsItemSelected(new RoboMenuItem(10));
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        reasons.getListView().performItemClick(null, 0, 0);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> server.state().order(5001).driver == null, 5000));
        assertEquals("Клиент не вышел", server.state().order(5001).refuseReason);
        assertEquals(5, server.state().order(5001).status);
        poll();
        assertTrue(idleUntil(screen::isFinishing, 5000));
    }

    @Test
    public void addressShowsOnTheMapOrWithoutCoordinatesAndNavigatorRoutesToIt() throws Exception {
        // toPos is emptied so one address has no coordinates. Options item 8 then opens
        // NoLocationActivity with "Вокзал" as its address extra, while item 7 still maps an
        // address that has coordinates.
        server.state().order(5001).toPos = "";
        Activity screen = current(5001);
        lastStarted();
        screen.onOptionsItemSelected(new RoboMenuItem(7));
        Activity map = awaitScreen(ShowAddress.class, 5000);
        android.webkit.WebView web = map.findViewById(R.id.mapWebView);
        org.robolectric.shadows.ShadowWebView shadow = shadowOf(web);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("function setAddress("));
        // onPageFinished is called directly in place of the page load finishing. Only after it are
        // the coordinates sent as a javascript: URL: longitude 37.6173 first, then latitude
        // 55.7558, each with eight decimals.
        shadow.getWebViewClient().onPageFinished(web, "file:///android_asset/osm");
        // centred on the address, or fitted to it and the driver when his position is known
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().matches("javascript:(setMapCenter\\(|fitto\\( )37\\.61730000, 55\\.75580000.*"));

        screen.onOptionsItemSelected(new RoboMenuItem(8));
        Activity none = awaitScreen(NoLocationActivity.class, 5000);
        assertEquals("Вокзал", none.getIntent().getStringExtra("address"));

        // Registering a resolver for the BUILD_ROUTE_ON_MAP action makes the route dialog offer
        // that navigator. Its positive button starts the action with lat_to 55.7558, the same
        // latitude the map used.
        Intent navi = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        android.content.pm.ResolveInfo handler = new android.content.pm.ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "ru.yandex.yandexnavi";
        handler.activityInfo.name = "Navi";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(navi, handler);
        screen.findViewById(R.id.CurrentOrder_route).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Yandex
        Intent route = awaitAction("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        assertEquals(55.7558, route.getDoubleExtra("lat_to", 0), 1e-6);
    }

    @Test
    public void qrPaymentShowsTheStandInsPayUrl() throws Exception {
        server.state().account("demo").flags.put("qr_code_kind", 1); // the login reply's map, where the app reads it
        DispatchState.Order o = server.state().order(5001);
        o.paymentMethod = 4;
        Activity screen = current(5001);
        press(screen, 5001, 2);
        press(screen, 5001, 3);
        lastStarted();
        // With qr_code_kind 1 and paymentMethod 4, pressing to status 26 after 2 and 3 opens
        // QRPaymentKindActivity, where the SBP button must be visible.
        press(screen, 5001, 26);
        Activity kind = awaitScreen(QRPaymentKindActivity.class, 5000);
        assertTrue(kind.findViewById(R.id.sbp_qr_button).isShown());
        kind.findViewById(R.id.sbp_qr_button).performClick();
        Activity qr = awaitScreen(QRCodeActivity.class, 5000);
        android.widget.ImageView image = qr.findViewById(R.id.qr_image);
        assertTrue(idleUntil(() -> image.getDrawable() != null, 5000));
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        com.google.zxing.BinaryBitmap binary = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("https://pay.stand-in.local/qr?order=5001&method=4&sum=350",
                new com.google.zxing.qrcode.QRCodeReader().decode(binary).getText());
    }

    @Test
    public void costClarificationNamesItsOrder() throws Exception {
        Activity screen = current(5001);
        server.state().order(5001).status = 15;
        poll();
        assertTrue(idleUntil(() -> TaxiApplication.orderState.findOrderById(5001).status == 15, 5000));
        screen.findViewById(R.id.CurrentOrder_status).performClick();
        assertTrue(idleUntil(() -> server.state().lastRequest(40) != null, 5000));
        assertEquals(5001, server.state().lastRequest(40).root.integer(23, 0));
    }

    /** Order 5001 driven to its end with the driver setting the cost: the cost dialog. */
    private AlertDialog costDialog(Activity screen) throws Exception {
        press(screen, 5001, 2);
        press(screen, 5001, 3);
        // The third click, after steps 2 and 3, may show a confirmation. Waiting for a non-null
        // dialog other than confirm picks up the cost dialog. If no confirmation showed, confirm
        // is just the last older dialog, so the check still works.
        screen.findViewById(R.id.CurrentOrder_status).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void driverSetsTheCostFromTheDispatcherCost() throws Exception {
        server.state().settings.put("driver_can_set_cost", true);
        AlertDialog cost = costDialog(current(5001));
        android.widget.EditText input = (android.widget.EditText) shadowOf(cost).getView();
        assertEquals("350", input.getText().toString()); // the dispatcher cost (cmd 33)
        input.setText("400");
        cost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> server.state().order(5001).status == DispatchState.Order.DONE, 5000));
        assertEquals(400, server.state().order(5001).cost);
    }

    @Test
    public void costEnteredAfterTheOrderWentAwayIsDropped() throws Exception {
        server.state().settings.put("driver_can_set_cost", true);
        Activity screen = current(5001);
        AlertDialog cost = costDialog(screen);
        server.state().order(5001).driver = "ivanov"; // the dispatcher hands the order on meanwhile
        poll();
        assertTrue(idleUntil(screen::isFinishing, 5000));
        cost.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // nothing left to send it for
        // Confirming a cost after the screen has finished must still close the dialog.
        assertTrue(idleUntil(() -> !cost.isShowing(), 5000));
    }

    @Test
    public void statusReplyOnTheDispatcherScreenOnlyLeavesIt() throws Exception {
        Activity screen = current(5001);
        synchronized (server.state()) { // the reply to "На месте" comes once the dispatcher screen is up
            screen.findViewById(R.id.CurrentOrder_status).performClick();
            screen.onOptionsItemSelected(new RoboMenuItem(0));
            follow();
        }
        assertTrue(idleUntil(() -> "Запрос на отмену заказа принят. Ожидайте ...".equals(lastToast()), 5000));
        assertEquals(null, lastStarted()); // no roadside order is opened
    }
}
