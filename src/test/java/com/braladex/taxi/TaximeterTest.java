package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.TaxiApplication;
import app.trip.FixCollector;
import app.trip.GpsFix;
import app.trip.Tariff;
import app.trip.TripCalculator;
import app.trip.TripState;
import com.braladex.taxi.activity.CurrentOrder;
import dispatch.DispatchState;
import dispatch.Wire;

/** The trip meter: the fare from GPS fixes in the stand-in's tariff zones (zones.txt), and completing with it. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest extends StandInTest {

    /** Km along a meridian for a step in latitude, on the app's Earth radius (6372795 m). */
    private static double km(double dLat) {
        return dLat * Math.PI / 180 * 6372.795;
    }

    /** A GPS fix as LocationManager delivers it; returns when the meter has taken it. */
    private static void drive(double lon, double lat, float accuracy) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        fix.setAccuracy(accuracy);
        fix.setSpeed(10); // m/s, above the zones' 10 km/h
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        long delivered = System.currentTimeMillis();
        TripState trip = TaxiApplication.tracker.getTripState();
        assertTrue(idleUntil(() -> trip == null ? TaxiApplication.locationTracker.getLocation().latitude == lat
            : trip.startTime + trip.elapsedTime > delivered, 5000));
    }

    /** Logged in at the start fix; order 5001 (350, the minimum) picked up at {@code start} is driven (status 3). */
    private CurrentOrder meteredOrder(long start) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn("demo", "demo");
        drive(37.62, 55.75, 5);
        DispatchState.Order order = server.state().order(5001);
        order.time = start;
        order.driver = "demo";
        order.status = 3;
        poll();
        assertTrue(idleUntil(() -> TaxiApplication.tracker.isActive(), 10000));
        assertEquals(5001, server.state().lastRequest(67).root.integer(23, 0));
        return open(CurrentOrder.class, new Intent().putExtra("orderId", 5001));
    }

    @Test
    public void drivenOrderIsMeteredByZonesAndCompletedWithTheFare() throws Exception {
        long start = System.currentTimeMillis() - 5 * 60000; // picked up 5 minutes ago
        TextView cost = meteredOrder(start).findViewById(R.id.taxi_meter_cost);

        // In the city (20/km, 10/min, 2 min free) 0.04° north, out of it at 55.79; then in the
        // suburb (30/km) a fix with 500 m accuracy far off is ignored, and 0.01° more north.
        drive(37.62, 55.75, 5);
        drive(37.62, 55.76, 5);
        long left = System.currentTimeMillis();
        drive(37.62, 55.79, 5);
        long leftBy = System.currentTimeMillis();
        assertEquals(2, TaxiApplication.tracker.getTripState().zones.size());
        drive(37.70, 55.79, 500);
        drive(37.62, 55.80, 5);

        double fixed = 350 + km(0.04) * 20 + km(0.01) * 30 - 2 * 10;
        long low = Math.round(fixed + (left - start) / 60000.0 * 10), high = Math.round(fixed + (leftBy - start) / 60000.0 * 10);
        assertTrue(idleUntil(() -> cost.isShown() && Integer.parseInt(cost.getText().toString()) >= low
            && Integer.parseInt(cost.getText().toString()) <= high, 5000));
        int fare = Integer.parseInt(cost.getText().toString());
        assertEquals(String.format("%.1f км", km(0.05)), ((TextView) cost.getRootView().findViewById(R.id.taxi_meter_distance)).getText().toString());

        cost.performClick();
        AlertDialog breakdown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(breakdown.isShowing());
        assertTrue(shadowOf(breakdown).getMessage().toString().contains("Минималка: 350"));
        breakdown.dismiss();

        // Every 5 s the meter sends a fare that differs from the order's cost.
        assertTrue(idleUntil(() -> server.state().lastRequest(66) != null
            && server.state().lastRequest(66).root.integer(34, 0) == fare, 10000));
        assertEquals(5001, server.state().lastRequest(66).root.integer(23, 0));

        ((CurrentOrder) cost.getContext()).OnStatusButtonClick(null);
        assertTrue(idleUntil(() -> server.state().lastRequest(16) != null, 5000));
        Wire.Request done = server.state().lastRequest(16);
        assertEquals(5001, done.root.integer(23, 0));
        assertEquals(4, done.root.integer(3, 0));
        assertEquals(fare, done.root.integer(34, 0));
        TripState sent = TripState.fromJson(new org.json.JSONObject(done.root.str(22)));
        assertEquals(fare, sent.totalCost);
    }

    @Test
    public void driverWhoMaySetTheCostCompletesWithTheCostDialog() throws Exception {
        server.state().settings.put("driver_can_set_cost", true);
        CurrentOrder screen = meteredOrder(System.currentTimeMillis());
        drive(37.62, 55.76, 5);
        int fare = TaxiApplication.tracker.getTripState().totalCost;
        screen.OnStatusButtonClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(String.valueOf(Math.max(fare, 350)), input.getText().toString()); // not below the order's cost
        input.setText("400");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> server.state().lastRequest(16) != null, 5000));
        assertEquals(400, server.state().lastRequest(16).root.integer(34, 0));
        assertEquals("Стоимость введена водителем", server.state().lastRequest(16).root.str(22));
    }

    @Test
    public void meterStopsWhenTheOrderIsTakenAway() throws Exception {
        meteredOrder(System.currentTimeMillis());
        server.state().order(5001).driver = null; // the dispatcher takes the order back
        poll();
        assertTrue(idleUntil(() -> !TaxiApplication.tracker.isActive(), 5000));
    }

    /** The fixes and the clock a TripCalculator reads, set by the test. */
    private static class Track extends FixCollector {
        long now;
        Track(long start, double lat) {
            super(start, new GpsFix(lat, 37.62, 5, start, 10));
            now = start;
        }
        @Override
        public long currentTime() { return now; }
        /** A fix on the meridian 37.62 at {@code sec} seconds, with speed in m/s; returns the fare then. */
        int at(TripCalculator meter, int sec, double lat, double speed) throws Exception {
            now = getStartTime() + sec * 1000L;
            synchronized (this) { fixes.add(new GpsFix(lat, 37.62, 5, now, speed)); }
            return meter.calculate().totalCost;
        }
    }

    private static Tariff tariff(int type, double perKm, double perMinute, double freeKm, int freeMinutes) {
        Tariff t = new Tariff();
        t.type = type;
        t.pricePerKm = perKm;
        t.pricePerMinute = perMinute;
        t.distanceLimit = freeKm;
        t.freeMinutes = freeMinutes;
        return t;
    }

    @Test
    public void distanceTariffTakesOffTheFreeKilometresAndRoundsToTheStep() throws Exception {
        Tariff t = tariff(1, 25, 0, 2, 0);
        t.roundEnabled = true;
        t.roundStep = 10;
        t.roundThreshold = 5;
        Track track = new Track(1_000_000L, 55.70);
        TripCalculator meter = new TripCalculator(100, 0, track, new ArrayList<>(List.of(t)));
        assertEquals(100, track.at(meter, 30, 55.71, 10));                     // within the free 2 km
        // 100 + (4.449 - 2) km * 25 = 161.2 -> 160; 100 + (5.561 - 2) * 25 = 189.0 -> 190
        assertEquals(160, track.at(meter, 60, 55.74, 10));
        assertEquals(190, track.at(meter, 90, 55.75, 10));
    }

    @Test
    public void distanceAndTimeTariffBillsOnlyMovementAboveTheSpeedLimitAndTimeAfterTheFreeMinutes() throws Exception {
        Tariff t = tariff(0, 20, 10, 0, 2);
        t.minimumFare = 20; // km/h
        Track track = new Track(1_000_000L, 55.70);
        TripCalculator meter = new TripCalculator(0, 0, track, new ArrayList<>(List.of(t)));
        track.at(meter, 60, 55.71, 10);            // 36 km/h: 1.112 km billed
        track.at(meter, 120, 55.72, 3);            // 10.8 km/h counts as standing: not billed
        track.at(meter, 180, 55.73, 10);           // moving again from here
        track.at(meter, 240, 55.74, 10);           // 1.112 km billed
        track.now += 60000;
        TripState trip = meter.calculate();
        assertEquals(km(0.04), trip.totalDistance, 1e-6);
        // 2 * 1.112 km * 20 + (5 - 2) min * 10 = 74.5 -> 74
        assertEquals(Math.round(km(0.02) * 20 + 3 * 10), trip.totalCost);
    }
}
