package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.City;
import app.core.RouteData;
import app.core.TaxiApplication;
import com.braladex.taxi.activity.Orders;
import com.braladex.taxi.activity.Regions;
import com.braladex.taxi.activity.ReviewOrder;

/** The orders board: sections and stands, a section's orders, taking an order. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends StandInTest {

    /** Position of the row showing this title, or -1. */
    private static int row(AbsListView list, String title) {
        // Items come in two kinds: a RouteData item matches on its routeName field, any other item
        // matches on the orderTitle text of a freshly built row. The same lookup therefore serves
        // rows whose title is not a field of the item.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String text = item instanceof RouteData ? ((RouteData) item).routeName : String.valueOf(rowText(list, i, R.id.orderTitle));
            if (title.equals(text)) return i;
        }
        // Callers use the result unchecked, so a title that is not in the list goes straight into
        // the click or the text read.
        return -1;
    }

    private static CharSequence rowText(AbsListView list, int position, int id) {
        // Passing no convertView builds a new row, so the text read is what the adapter binds for
        // this position now and not a recycled view's.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText();
    }

    private Activity regions() throws Exception {
        logIn("demo", "demo");
        Activity regions = open(Regions.class, null);
        AbsListView list = regions.findViewById(R.id.region_list);
        // The section list only fills after login and the server's reply, so waiting for "Центр"
        // lets later title lookups find their rows.
        assertTrue(idleUntil(() -> row(list, "Центр") >= 0, 10000));
        return regions;
    }

    /** Opens a section of the board and returns the Orders screen once its list has arrived. */
    private Activity section(Activity regions, String title) throws Exception {
        AbsListView list = regions.findViewById(R.id.region_list);
        list.performItemClick(null, row(list, title), 0);
        // Returns the Orders screen the tap starts, waiting up to 10 s for it.
        return awaitScreen(Orders.class, 10000);
    }

    @Test
    public void sectionsShowCountsAndStandIsChosen() throws Exception {
        Activity regions = regions();
        AbsListView list = regions.findViewById(R.id.region_list);
        // The two section rows keep their counts in different views: Центр's in orderTotal, the
        // all-orders row's in orderSeparator. The 4 here matches the four orders the next test
        // waits for.
        assertEquals("2", rowText(list, row(list, "Центр"), R.id.orderTotal).toString());
        assertEquals("4", rowText(list, row(list, "Все заказы"), R.id.orderSeparator).toString());

        // A long press on a section, not a tap, opens the stand choice; follow() returns the
        // screen it starts.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Центр"), 0);
        Activity stands = follow();
        ListView standList = stands.findViewById(R.id.list);
        standList.performItemClick(null, 1, 0);
        assertTrue(idleUntil(() -> server.state().account("demo").standId == 102, 10000));
        assertTrue(idleUntil(() -> TaxiApplication.orderState.standId == 102, 10000));
        // After a stand is chosen the app goes back to Regions, and the label is then resolved
        // from the stored stand id.
        assertTrue(lastStarted().getComponent().getClassName().endsWith("Regions"));
        assertEquals("Площадь Ленина", TaxiApplication.orderState.getStandLabel());
    }

    @Test
    public void sectionListsItsOrdersAndOneOpens() throws Exception {
        Activity orders = section(regions(), "Все заказы");
        ListView list = orders.findViewById(R.id.ListViewOrders);
        // All four orders must be listed before item 0 is read, otherwise the first item could
        // change underneath the test.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 4, 10000));
        City first = (City) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        Activity review = awaitScreen(ReviewOrder.class, 5000);
        // The tap makes that order current in the shared orderState, and ReviewOrder shows its
        // start point.
        assertEquals(first.id, TaxiApplication.orderState.getCurrentOrder().id);
        assertEquals(first.getStartPointText(), ((TextView) review.findViewById(R.id.addressText)).getText().toString());
        // a call permission request that was interrupted brings no results: nothing is done
        review.onRequestPermissionsResult(4, new String[] {android.Manifest.permission.CALL_PHONE}, new int[0]);
        assertFalse(review.isFinishing());
    }

    /** Opens the review of order {@code id} from the section "Все заказы". */
    private Activity review(int id) throws Exception {
        Activity orders = section(regions(), "Все заказы");
        ListView list = orders.findViewById(R.id.ListViewOrders);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 4, 10000));
        // Scans the four rows and taps the one with this id. If none matches, nothing is tapped
        // and no ReviewOrder is started for awaitScreen to find.
        for (int i = 0; i < 4; i++)
            if (((City) list.getAdapter().getItem(i)).id == id) list.performItemClick(null, i, 0);
        return awaitScreen(ReviewOrder.class, 5000);
    }

    @Test
    public void takenOrderIsDriversAndLeavesTheList() throws Exception {
        Activity review = review(5002);
        review.findViewById(R.id.takeButton).performClick();
        awaitScreen(Regions.class, 10000);
        assertEquals("demo", server.state().order(5002).driver);
        assertEquals("Предварительный заказ взят на исполнение", lastToast());
        assertTrue(idleUntil(() -> TaxiApplication.orderState.driverOrders.size() == 1, 10000));
        assertEquals(5002, TaxiApplication.orderState.driverOrders.get(0).id);
    }

    @Test
    public void orderGoneMeanwhileIsRefusedWithServerText() throws Exception {
        Activity review = review(5001);
        server.state().order(5001).driver = "ivanov";
        review.findViewById(R.id.takeButton).performClick();
        assertTrue(idleUntil(() -> "Заказ уже взят другим водителем".equals(lastToast()), 10000));
        assertFalse(review.isFinishing());
        assertNull(lastStarted());
    }
}
