/*
 * Lets the driver choose how many minutes until arrival for the order whose id comes in the
 * "orderId" extra. Each resume posts a 30-second timeout that closes the screen, and reloads the
 * interval labels; pausing cancels the timeout. A click sends the minute value at the clicked
 * position to orderManager.setInterval. The screen then waits for server messages delivered to
 * matches and visit: node type 68 confirms the interval and closes the screen, and node type 11
 * also closes it.
 */
package com.braladex.taxi.activity;

import app.core.City;
import app.core.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.messages.BaseNode;
import com.braladex.taxi.R;

public class SetCarOnSiteInterval extends TaxiBaseActivity implements AdapterView.OnItemClickListener {

    private ListView optionsList;
    ArrayAdapter<String> intervalAdapter;
    TextView titleView, orderLabelView;
    /**
     * Taken from the "orderId" intent extra, or 0 when the extra is absent.
     */
    int orderId;

    private void loadIntervals() {
        // Searches all known orders, and closes the screen when this id is not among them.
        City order = TaxiApplication.orderState.findOrderInAll(orderId);
        if (order == null) {
            onBackPressed();
            return;
        }
        titleView.setText("Введите время через которое подъедете на заказ");
        orderLabelView.setText(order.getFormattedTitle());
        // The position of a label here is reused as an index into intervalMinutes, so both
        // sequences must have the same order and length.
        intervalAdapter = new ArrayAdapter<String>(this, R.layout.listItem, TaxiApplication.orderState.getIntervalLabels());
        optionsList.setAdapter(intervalAdapter);
    }

    @Override
    public boolean matches(BaseNode node) {
        // Returns true for every node; type 11 additionally closes the screen.
        super.matches(node);
        if (node.type == 11) {
            onBackPressed();
            return true;
        }
        return true;
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        if (node.type == 68) {
            TaxiApplication.showMessage("Время успешно задано");
            onBackPressed();
        }
    }


    /**
     * Closes the screen when the driver makes no choice in time; it is posted on the list view
     * with a 30000 ms delay.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carOnSiteInterval);
        optionsList = (ListView) findViewById(R.id.list);
        titleView = (TextView) findViewById(R.id.title);
        orderLabelView = (TextView) findViewById(R.id.orderLabel);

        Intent intent = getIntent();
        orderId = intent.getIntExtra("orderId", 0);

        optionsList.setOnItemClickListener(this);

    }

    @Override
    protected void onPause() {
        // Cancels the pending timeout so it cannot fire while paused; each resume starts a full
        // new 30 seconds. A pause at 10 s followed by a resume therefore allows another 30 s.
        optionsList.removeCallbacks(timeoutRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        optionsList.postDelayed(timeoutRunnable, 30000);
        // Reloaded on every resume, so an order that has disappeared closes the screen.
        loadIntervals();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int interval = TaxiApplication.orderState.intervalMinutes[position];
        // The screen stays open after sending; it closes on a type 68 reply or on the timeout.
        TaxiApplication.orderManager.setInterval(orderId, interval);
    }
}
