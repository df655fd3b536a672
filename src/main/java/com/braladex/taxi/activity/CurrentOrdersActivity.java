/*
 * Shows orders through OrderListAdapter and reloads them every second while the screen is resumed,
 * using a runnable that reposts itself. Tapping a row opens the class from getCurrentOrderClass
 * with the order's id, and Back resets orderState to all orders and goes to Regions instead of
 * simply closing.
 */
package com.braladex.taxi.activity;

import app.core.City;
import app.core.TaxiApplication;

import app.net.BaseListActivity;
import app.net.OrderListAdapter;

import com.braladex.taxi.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class CurrentOrdersActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private OrderListAdapter adapter;
    private Handler handler = new Handler();

    /**
     * SINGLE_TOP with CLEAR_TOP reuses a running instance and closes the activities above it
     * rather than stacking a second copy.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CurrentOrdersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Each run refreshes and then reposts itself, giving a 1000 ms loop that only onPause stops
     * with removeCallbacks.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            scheduleRefresh();
        }
    };

    private void scheduleRefresh() {
        handler.postDelayed(refreshTask, 1000L);
    }

    /**
     * Reloads the adapter data and redraws the visible rows.
     */
    private void refresh() {
        adapter.reload();
        listView.invalidateViews();
    }

    @Override
    public void onBackPressed() {
        TaxiApplication.orderState.resetToAllOrders();
        Regions.start(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listScreen);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new OrderListAdapter(this, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows hold City objects; a position with no item is ignored.
        City order = (City) listView.getItemAtPosition(position);
        if (order == null) return;
        Intent intent = new Intent(this, TaxiApplication.getCurrentOrderClass());
        intent.putExtra("orderId", order.id);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Refreshes at once, then starts the one-second loop that onPause removes again.
        super.onResume();
        refresh();
        scheduleRefresh();
        TaxiApplication.orderManager.sendStatus(false);
    }
}
