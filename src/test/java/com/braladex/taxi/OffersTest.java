/*
 * Covers what reaches the driver from the dispatch server while logged in: an offered order taken
 * with an arrival time, an offer left to time out, an assigned order accepted or refused, the
 * arrival time set on an order already held, unread notices, and an offer arriving while the app
 * is in the background. Each test seeds the server (offers, notices, account flags, settings),
 * calls poll so the app fetches the new state, then waits for the screen that state opens and
 * checks the screen and the server's records. Two tests swap TaxiApplication.soundPlayer for a
 * recorder and put the original back in a finally block.
 */
package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.core.DriverState;
import app.core.SoundQueue;
import app.core.TaxiApplication;
import com.braladex.taxi.activity.AssignedOrder;
import com.braladex.taxi.activity.CurrentOrder;
import com.braladex.taxi.activity.Interval;
import com.braladex.taxi.activity.LoginInet;
import com.braladex.taxi.activity.NewMessages;
import com.braladex.taxi.activity.ProposedOrder;
import com.braladex.taxi.activity.Regions;
import com.braladex.taxi.activity.SetCarOnSiteInterval;
import dispatch.DispatchState;

/** Orders offered to or assigned on the driver, the arrival time, notices and alerts. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest extends StandInTest {

    /** Logged in on the orders board, where offers open. */
    private Activity board() throws Exception {
        // Offers are expected to open from the orders board, so it is opened right after the
        // login.
        logIn("demo", "demo");
        return open(Regions.class, null);
    }

    @Test
    public void offerIsTakenWithArrivalTime() throws Exception {
        board();
        // With false as the last argument the offer opens as a proposal; the assigned-order tests
        // below pass true.
        server.state().offer(5001, "demo", false);
        poll();
        Activity offer = awaitScreen(ProposedOrder.class, 10000);
        assertEquals("ул. Ленина, 10", ((TextView) offer.findViewById(R.id.addressText)).getText().toString());
        assertEquals("Вокзал", ((TextView) offer.findViewById(R.id.destinationText)).getText().toString());
        Button take = offer.findViewById(R.id.performButton);
        // The take button's caption only starts with "Взять (" once the screen has set it, so that
        // is awaited before clicking.
        assertTrue(idleUntil(() -> take.getText().toString().startsWith("Взять ("), 3000));
        take.performClick();
        // Taking the offer first asks how soon the driver will arrive.
        Activity minutes = awaitScreen(Interval.class, 5000);
        ((ListView) minutes.findViewById(R.id.list_view)).performItemClick(null, 1, 0);
        awaitScreen(CurrentOrder.class, 10000);
        DispatchState.Order taken = server.state().order(5001);
        assertEquals(1, taken.status);
        // Row 1 of the list maps to intervalMinutes[1], and that many minutes are what the server
        // stored on the order.
        assertEquals(TaxiApplication.orderState.intervalMinutes[1], taken.minutes);
    }

    @Test
    public void unansweredOfferTimesOutAndIsDropped() throws Exception {
        // A timeout setting small enough that the offer screen closes within the 5 s wait below.
        server.state().settings.put("show_propose_decl_timeout", 1);
        board();
        server.state().offer(5002, "demo", false);
        poll();
        Activity offer = awaitScreen(ProposedOrder.class, 10000);
        assertTrue(idleUntil(offer::isFinishing, 5000));
        assertNull(TaxiApplication.orderState.lastOrder);
        // No code-11 request was sent, so the unanswered offer was dropped without a reply to the
        // server.
        assertTrue(server.state().requests(11).isEmpty());
    }

    @Test
    public void assignedOrderIsAccepted() throws Exception {
        logIn("demo", "demo");
        server.state().offer(5003, "demo", true);
        poll();
        Activity assigned = awaitScreen(AssignedOrder.class, 10000);
        assertEquals("Заказ назначен вам", ((TextView) assigned.findViewById(R.id.status)).getText().toString());
        // The pickup time is shown in the same format DriverState.formatDateTime gives the
        // server's value.
        assertEquals(DriverState.formatDateTime(server.state().order(5003).came), // the pickup time
            ((TextView) assigned.findViewById(R.id.time_value)).getText().toString());
        // The number of code-9 requests before accepting, so that a new one can be detected
        // afterwards.
        int polls = server.state().requests(9).size();
        assigned.findViewById(R.id.perform_button).performClick();
        assertTrue(idleUntil(() -> server.state().order(5003).status == 1, 10000));
        // the screen asks for the new state itself
        assertTrue(idleUntil(() -> server.state().requests(9).size() > polls, 5000));
        awaitScreen(CurrentOrder.class, 10000);
    }

    @Test
    public void assignedOrderIsRefusedWhenAllowed() throws Exception {
        // Refusing is offered only when the account carries this flag.
        server.state().account("demo").flags.put("can_refuse_decl", true);
        logIn("demo", "demo");
        server.state().offer(5003, "demo", true);
        poll();
        Activity assigned = awaitScreen(AssignedOrder.class, 10000);
        assigned.findViewById(R.id.cancel_button).performClick();
        assertTrue(idleUntil(() -> server.state().order(5003).driver == null, 10000));
        // Field 140 of the latest code-89 request is 5.
        assertEquals(5, server.state().lastRequest(89).root.integer(140, 0));
        // The app drops its cached copy of the refused order once the server's answer is handled.
        assertTrue(idleUntil(() -> TaxiApplication.orderState.cachedOrder == null, 10000));
    }

    @Test
    public void arrivalTimeIsSentAndScreenCloses() throws Exception {
        logIn("demo", "demo");
        DispatchState.Order o = server.state().order(5001);
        // The order is handed to the driver on the server directly, without an offer screen.
        o.driver = "demo";
        o.status = 1;
        poll();
        // The app must list the order among the driver's own before the screen can look it up by
        // orderId.
        assertTrue(idleUntil(() -> TaxiApplication.orderState.driverOrders.size() == 1, 10000));
        Activity screen = open(SetCarOnSiteInterval.class, new Intent().putExtra("orderId", 5001));
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 2, 0);
        assertTrue(idleUntil(screen::isFinishing, 10000));
        // Row 2 maps to intervalMinutes[2], which the server stored on the order.
        assertEquals(TaxiApplication.orderState.intervalMinutes[2], o.minutes);
        assertEquals("Время успешно задано", lastToast());
    }

    /** Puts a player in the app's place that records what it is asked to play; returns the app's. */
    private static SoundQueue recordSounds(List<Integer> sounds) {
        // The original is returned so the caller can put it back.
        SoundQueue player = TaxiApplication.soundPlayer;
        // Only play is overridden, so the recorder never reaches the media player.
        TaxiApplication.soundPlayer = new SoundQueue() {
            @Override
            public void play(int resourceId) { sounds.add(resourceId); }
        };
        return player;
    }

    @Test
    public void severalNoticesShowAsListAndAreMarkedRead() throws Exception {
        List<Integer> sounds = new ArrayList<>();
        SoundQueue player = recordSounds(sounds);
        try {
            board();
            server.state().notify("demo", 701, 0, "Внимание", "Пробка на мосту");
            server.state().notify("demo", 702, 0, "Акция", "Бонус за ночные заказы");
            poll();
            Activity list = awaitScreen(NewMessages.class, 10000);
            // The two notices show together as one list of two rows.
            assertEquals(2, ((ListView) list.findViewById(R.id.messages_list)).getAdapter().getCount());
            // The reminder sounds while the notices await an answer, and no longer once answered.
            assertTrue(idleUntil(() -> sounds.contains(R.raw.reminder), 8000));
            list.findViewById(R.id.ok_button).performClick();
            // Both notices are marked read on the server by the single OK press.
            assertTrue(idleUntil(() -> server.state().account("demo").readNotices.size() == 2, 10000));
            assertTrue(TaxiApplication.orderState.pendingNotices.isEmpty());
            sounds.clear();
            // No reminder is recorded during 6 s after answering, so the repeating reminder
            // stopped.
            assertFalse(idleUntil(() -> sounds.contains(R.raw.reminder), 6000));
        } finally {
            TaxiApplication.soundPlayer = player;
        }
    }

    @Test
    public void offerInBackgroundIsNotifiedSoundedAndTapLeadsToRegions() throws Exception {
        List<Integer> sounds = new ArrayList<>();
        SoundQueue player = recordSounds(sounds);
        try {
            board();
            // The app is put in the background before the offer arrives, so it is announced by a
            // notification rather than a screen.
            background();
            server.state().offer(5004, "demo", false);
            poll();
            NotificationManager notices = TaxiApplication.getAppContext().getSystemService(NotificationManager.class);
            // The offer's notification is posted with id 11.
            assertTrue(idleUntil(() -> shadowOf(notices).getNotification(11) != null, 10000));
            assertFalse(sounds.isEmpty());
            // The intent the notification's tap would launch, taken from its PendingIntent.
            Intent tap = shadowOf(shadowOf(notices).getNotification(11).contentIntent).getSavedIntent();
            open(LoginInet.class, tap);
            Intent regions = lastStarted();
            assertTrue(regions.getComponent().getClassName().endsWith("Regions"));
            // The login screen passes the offer's id on to the orders board in the
            // NotificationProposedOrderId extra.
            assertEquals(5004, regions.getIntExtra("NotificationProposedOrderId", 0));
        } finally {
            TaxiApplication.soundPlayer = player;
        }
    }
}
