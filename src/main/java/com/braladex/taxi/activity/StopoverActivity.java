/*
 * Lets the driver pick a stopover on an order's route, or insert a new stop between route points.
 * loadStopovers builds the rows from the order's points in reverse order and then flips them. It
 * disables the first and last points and every point up to the latest one whose stopover has
 * started, and adds "add stop" rows only where that is still allowed. A click validates the row
 * and location, sends addStopover with the current trip cost where it applies, and sets
 * selectionInProgress, which ignores later clicks. The list is rebuilt on each resume, and node
 * type 88 closes the screen.
 */
package com.braladex.taxi.activity;

import app.core.City;
import app.core.RouteList;
import app.core.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import geo.GeoPoint;
import app.messages.BaseNode;
import app.trip.TripState;
import com.braladex.taxi.R;
import app.util.Dialogs;

import java.util.ArrayList;
import java.util.Collections;

public class StopoverActivity extends TaxiBaseActivity implements AdapterView.OnItemClickListener {
    private ListView stopoverList;
    private StopListAdapter stopoverAdapter;
    int orderId;
    /**
     * Set after the first accepted click and never cleared here, so each instance sends at most
     * one stopover request.
     */
    private boolean selectionInProgress;

    private void readOrderId() {
        try {
            Intent intent = getIntent();
            if (intent == null) return;

            // Defaults to 0 when the extra is missing.
            orderId = intent.getIntExtra("orderId", 0);

        } catch (Exception e) {
            Dialogs.logError(e);
        }
    }

    private void loadStopovers() {
        City order = TaxiApplication.orderState.findOrderById(orderId);
        // Closes when the order is missing or stopovers are off for it.
        if (order == null || !order.stopoversEnabled) {
            onBackPressed();
            return;
        }

        ArrayList<StopListAdapter.StopItem> routeStops = new ArrayList<StopListAdapter.StopItem>();
        // Once a started stopover is met while walking backwards, this stays true, so that point
        // and every earlier one are disabled.
        boolean disablePrevious = false;

        // place items in reverse (the list is reversed back below)
        for (int i = order.points.size() - 1; i >= 0; i--) {
            RouteList.RoutePoint routePoint = order.points.get(i);
            disablePrevious = disablePrevious || (routePoint.stopoverStartTime > 0);
            StopListAdapter.StopItem stopItem = new StopListAdapter.StopItem();
            stopItem.name = routePoint.addressName;
            stopItem.code = i;
            // the first and last points, and all points up to the latest started stopover, cannot be selected
            stopItem.disabled = disablePrevious ||
                    i == order.points.size() - 1 ||
                    i == 0;
            routeStops.add(stopItem);

            // The add-stop row gets code i - 1; after the reversal it sits between points i - 1
            // and i. No add-stop row is placed before the first point.
            if (i > 0) {
                if (!disablePrevious) {
                    if (order.addStopEnabled) {
                        StopListAdapter.StopItem newStop = new StopListAdapter.StopItem();
                        newStop.code = i - 1;
                        newStop.name = "";
                        newStop.address = "";
                        newStop.isAddStop = true;
                        routeStops.add(newStop);
                    }
                }
            }
        }

        // Example with three points and none started: the reversed rows are P0 (disabled), add
        // (code 0), P1, add (code 1), P2 (disabled).
        Collections.reverse(routeStops);

        stopoverAdapter = new StopListAdapter(this, routeStops);

        stopoverList.setAdapter(stopoverAdapter);
    }

    @Override
    public boolean matches(BaseNode node) {
        super.visit(node);
        if (node.type == 88) {
            onBackPressed();
        }
        return false;
    }


    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        if (node.type == 88) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readOrderId();
        setContentView(R.layout.stopover);
        stopoverList = (ListView)findViewById(R.id.list);
        stopoverList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionInProgress) return;
        StopListAdapter.StopItem stop = (StopListAdapter.StopItem)parent.getItemAtPosition(position);
        if (stop.disabled) {
            return;
        }
        GeoPoint point = TaxiApplication.locationTracker.getLocation();
        // Only add-stop rows need a known location; choosing an existing point does not.
        if (stop.isAddStop && point.isInvalid()) {
            TaxiApplication.showMessage("Местоположение не определено. Для добавления остановки необходимы данные о текущем местоположении");
            return;
        }
        City order = TaxiApplication.orderState.findOrderById(orderId);
        if (order == null) {
            onBackPressed();
            return;
        }

        int tripCost = -1;

        // Trip cost is sent only at stage 0, or at stage 1 once the car is on site; otherwise it
        // is -1.
        if (order.stage == 0 || (order.stage == 1 && order.isCarOnSite())) {
            TripState tripState = TaxiApplication.tracker.getTripState();
            if (tripState != null) {
                tripCost = tripState.totalCost;
            }
        }

        TaxiApplication.orderManager.addStopover(orderId, stop.code, stop.isAddStop,
                TaxiApplication.locationTracker.getLocation(), tripCost);
        selectionInProgress = true;
        TaxiApplication.orderManager.setBusy(false);

        // Rebuilt from the current order state; this does not clear selectionInProgress.
        loadStopovers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStopovers();
    }
}
