/*
 * Runs the fare meter for one order. applyTariffZones binds the tracker to an order and restores
 * the saved trip from SharedPreferences when order and tariff match. It builds a FixCollector fed
 * by the location tracker and a TripCalculator over it, then starts a 500 ms timer. The timer
 * posts tick onto the handler's thread. tick recomputes the fare, and every five seconds saves the
 * state and sends a changed cost to the server. It ends the trip once the order is finished or
 * gone, and stopTrip and stop tear the pieces down.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.trip.FixCollector;
import app.trip.GpsFix;
import app.trip.Tariff;
import app.trip.TripCalculator;
import app.trip.TripState;
import app.util.Dialogs;
import geo.GeoPoint;

public class OrderTracker {

    private final String prefsName = "taximeter";
    private int orderId;
    private int tariffId;
    private FixCollector collector;
    private TripCalculator calculator;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the tracker, and tick runs there rather than on the Timer thread.
     */
    final Handler handler = new Handler();
    Timer timer = null;
    private long lastSaveTime;
    ArrayList<Tariff> routeList;

    /**
     * The stored JSON holds OrderId, TariffId and the TripState under TrackData. A missing
     * TariffId defaults to the current one, so such a record matches on the order id alone. Any
     * mismatch, empty value or parse error returns null, and the caller then starts a fresh trip.
     */
    private TripState loadTrack(int orderId) {
        try {
            SharedPreferences prefs = TaxiApplication.getAppContext().getSharedPreferences(prefsName, 0);
            String trackData = prefs.getString("TrackData", "");
            if (TextUtils.isEmpty(trackData)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(trackData);
            int loadedOrderId = jsonObject.optInt("OrderId");
            int loadedTariffId = jsonObject.optInt("TariffId", this.tariffId);
            if (loadedOrderId != orderId || loadedTariffId != this.tariffId) {
                return null;
            }
            return TripState.fromJson(jsonObject.getJSONObject("TrackData"));
        } catch (Exception e) {
            Dialogs.logMessage(e.getMessage());
            return null;
        }
    }

    /**
     * Overwrites the single saved record. commit writes synchronously, so the state is on disk
     * when this returns. Failures are only logged.
     */
    private void saveTrack(TripState tripState) {
        try {
            SharedPreferences prefs = TaxiApplication.getAppContext().getSharedPreferences(prefsName, 0);
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("OrderId", this.orderId);
            jsonObject.put("TariffId", this.tariffId);
            jsonObject.put("TrackData", tripState.toJson());
            editor.putString("TrackData", jsonObject.toString());
            editor.commit();
        } catch (Exception e) {
            Dialogs.logMessage(e.getMessage());
        }
    }

    private void tick() throws Exception {
        // Runnables already posted to the handler can still run after stop has cancelled the
        // timer; the null timer makes them return at once.
        if (timer == null) {
            return;
        }

        City order = TaxiApplication.orderState.findOrderById(this.orderId);
        // A finished order also loses its saved track. An order that is missing or not in progress
        // only stops, and its saved track stays.
        if (order != null && order.isFinished()) {
            resetTrip();
            stopTrip();
            return;
        }

        // An order no longer in the order state stops the trip too.
        if (order == null || !order.isInProgress()) {
            stopTrip();
            return;
        }

        // Once the real start time is known, waiting for the client is no longer charged
        int waitClientCost = order.getRealStartTime() > 0 ? 0 : order.waitClientCost;
        calculator.setWaitClientCost(waitClientCost);
        TripState tripState = calculator.calculate();
        // The fare is recomputed on every 500 ms tick, but saving and sending happen at most every
        // 5000 ms. Example: lastSaveTime at 0 ms, ticks at 500 to 4500 ms only calculate, and the
        // tick at 5000 ms saves and compares.
        if (System.currentTimeMillis() - this.lastSaveTime < 5000) {
            return;
        }
        this.lastSaveTime = System.currentTimeMillis();
        saveTrack(tripState);
        // A cost equal to the order's current priceIn is not sent again.
        int newCost = tripState.totalCost, oldCost = order.priceIn;
        if (oldCost == newCost) {
            return;
        }
        TaxiApplication.orderManager.sendTaxi(order, newCost);
    }

    /** Recomputes the fare now, e.g. after the order changed. */
    public void update() {
        try {
            tick();
        } catch (Exception e) {
            Dialogs.logException(e);
        }
    }

    /**
     * Writes an empty string, which loadTrack treats as no saved trip.
     */
    public void resetTrip() {
        try {
            SharedPreferences prefs = TaxiApplication.getAppContext().getSharedPreferences(prefsName, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TrackData", "");
            editor.commit();
        } catch (Exception e) {
            Dialogs.logMessage(e.getMessage());
        }
    }

    public int getActiveId() {
        return this.orderId;
    }

    public ArrayList<Tariff> getTariffs() {
        return this.routeList;
    }

    /**
     * Null when no trip is running, because stop clears the calculator.
     */
    public TripState getTripState() {
        if (this.calculator == null) {
            return null;
        }
        return this.calculator.getState();
    }

    public boolean isActive() {
        // City ids are assumed positive; stopOrder resets the id to 0.
        return this.orderId > 0;
    }

    /**
     * lastSaveTime starts now, so the first save comes about five seconds after start.
     */
    public void applyTariffZones(ArrayList<Tariff> routes, City order) {
        this.orderId = order.id;
        this.tariffId = order.tariffId;
        this.lastSaveTime = System.currentTimeMillis();
        this.routeList = routes;
        TripState savedTrack = loadTrack(this.orderId);
        GeoPoint startLocation = TaxiApplication.locationTracker.getLocation();
        GpsFix fix = new GpsFix();
        // A resumed trip starts its new fixes at the present time. A fresh trip starts at the real
        // start time, or the pickup time when that is 0, shifted by orderState.serverTimeDelta.
        if (savedTrack != null) {
            fix.time = System.currentTimeMillis();
        } else {
            long startTime = order.getRealStartTime();
            if (startTime == 0L) {
                startTime = order.pickupTime;
            }
            fix.time = startTime + TaxiApplication.orderState.serverTimeDelta;
        }
        fix.latitude = startLocation.latitude;
        fix.longitude = startLocation.longitude;
        fix.accuracy = startLocation.accuracy;
        fix.speed = startLocation.speed.floatValue();
        // The first fix takes the current location from the location tracker. The collector is
        // registered as a listener so later fixes flow into it until stop removes it.
        this.collector = new FixCollector(fix.time, fix);
        TaxiApplication.locationTracker.addListener(collector);
        // A fresh calculator gets the order's priceIn and a wait cost that is zero when the order
        // has waiting pay. A resumed one continues from the saved TripState.
        if (savedTrack == null) {
            calculator = new TripCalculator(order.priceIn,
                    order.hasWaitingPay() ? 0 : order.waitClientCost, collector, routes);
        } else {
            calculator = new TripCalculator(collector, routes, savedTrack);
        }
        timer = new Timer();
        // Both the first delay and the period are 500 ms. The Timer thread only posts; the work
        // happens on the handler's thread.
        timer.schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            OrderTracker.this.tick();
                        } catch (Exception e) {
                            Dialogs.logMessage(e.getMessage());
                        }
                    }
                });
            }
        }, 500, 500);
    }

    /**
     * Does nothing when no order is bound. Clearing orderId makes isActive false. The saved
     * TrackData is left in place.
     */
    public void stopTrip() {
        try {
            if (this.orderId != 0) {
                SharedPreferences prefs = TaxiApplication.getAppContext().getSharedPreferences(prefsName, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("OrderId");
                editor.commit();
                this.orderId = 0;
                this.routeList = null;
                stop();
            }
        } catch (Exception e) {
            Dialogs.logMessage(e.getMessage());
        }
    }

    /**
     * Tears down the timer, calculator and collector listener without touching orderId, so it can
     * be called on its own.
     */
    public void stop() {
        if (timer != null) timer.cancel();
        this.timer = null;
        this.calculator = null;
        TaxiApplication.locationTracker.removeListener(this.collector);
        this.collector = null;
    }
}
