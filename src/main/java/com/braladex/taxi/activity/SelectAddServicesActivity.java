/*
 * Lets the driver tick extra services in a ChoiceListAdapter list and submit them, in one of two
 * modes chosen by the orderId intent extra. With orderId 0, confirming starts work with the
 * endTime extra and the checked ids, sends status false, then closes. Otherwise it sends the
 * checked ids for that order. visit closes the screen when a type 9 node finds the order gone, or
 * on any type 98 node.
 */
package com.braladex.taxi.activity;

import app.core.City;
import app.core.TaxiApplication;

import app.messages.BaseNode;

import com.braladex.taxi.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public class SelectAddServicesActivity extends TaxiBaseActivity {

    /**
     * Both come from intent extras in onCreate and default to 0 when absent; an orderId of 0
     * selects start-work mode.
     */
    long endTime = 0;
    int orderId = 0;

    MaterialButton confirmButton;
    private ListView servicesList;
    private ChoiceListAdapter servicesAdapter;

    /**
     * Needs confirmButton and servicesList already found, so onCreate calls it last. The mode sets
     * the title and button text.
     */
    private void setupView()
    {
        TextView title = (TextView) findViewById(R.id.titleText);

        if (orderId == 0) {
            title.setText(R.string.add_options);
            confirmButton.setText(R.string.interval);
        }
        else {
            title.setText(R.string.order_options);
            confirmButton.setText(R.string.set);
        }

        servicesAdapter = new ChoiceListAdapter(this);
        servicesList.setAdapter(servicesAdapter);
    }

    private void confirmServices()
    {
        if (orderId == 0)
        {
            // Start-work mode also passes orderState.isBlocked and selectedPayment, then
            // sends status false before closing.
            TaxiApplication.orderManager.startWork(endTime, servicesAdapter.getCheckedIds(), TaxiApplication.orderState.isBlocked, TaxiApplication.orderState.selectedPayment);
            TaxiApplication.orderManager.sendStatus(false);
            onBackPressed();
        }
        else
        {
            // The order is looked up again by id because it may have left orderState while the
            // screen was open; if it has gone, the screen closes without sending. The screen stays
            // open after a send.
            City city = TaxiApplication.orderState.findOrderById(orderId);
            if (city == null) {
                onBackPressed();
                return;
            }

            TaxiApplication.orderManager.sendServices(city.id, servicesAdapter.getCheckedIds());
        }
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);

        // The order check is skipped in start-work mode, where orderId is 0.
        if (node.type == 9 && orderId != 0 && TaxiApplication.orderState.findOrderById(orderId) == null)
        {
            onBackPressed();
            return;
        }

        if (node.type == 98)
        {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_services);

        confirmButton = (MaterialButton) findViewById(R.id.bottomButton);
        confirmButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmServices();
                    }
                }
        );

        servicesList = (ListView) findViewById(R.id.updateList);

        final Intent intent = getIntent();
        // The extras are read before setupView, which chooses its texts by orderId.
        endTime = intent.getLongExtra("endTime", 0);
        orderId = intent.getIntExtra("orderId", 0);

        setupView();
    }
}
