/*
 * Lets the driver pick a time interval from a list and sends a bid for the current order with it.
 * start passes allowFree as an intent extra, and onCreate reads it and fills the list from
 * orderState's interval labels. A tap looks up the matching minutes by position before calling
 * sendBid. matches and visit react to incoming nodes: type 1 reloads the list, and type 11 updates
 * order state and opens the current-order screen. All of these read and reset the shared order
 * held in TaxiApplication.orderState.
 */
package com.braladex.taxi.activity;

import app.core.AppLog;
import app.core.City;
import app.core.TaxiApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.messages.BaseNode;

import com.braladex.taxi.R;

public class Interval extends TaxiBaseActivity
        implements AdapterView.OnItemClickListener
{
    
    private ListView listView;
    ArrayAdapter<String> adapter;
    /**
     * Read from the intent in onCreate; stays false when the extra is absent.
     */
    private boolean allowFree;
    
    // Resets the stored order depending on its status code
    private void handleOrderStatus(City order)
    {
        int status = order.status;
        switch (status)
        {
            // This group clears only the cached order and the synced flag, so the current order
            // stays set.
            case 12:
            case 16:
            case 17:
            case 22:
                TaxiApplication.orderState.cachedOrder = null;
                TaxiApplication.orderState.isSynced = false;
                break;
            
            // This group clears the current order itself, so later getCurrentOrder calls return
            // null and onResume or onItemClick close the screen.
            case 13:
            case 18:
            case 20:
            case 23:
                TaxiApplication.orderState.setCurrentOrder(null);
                TaxiApplication.orderState.isSynced = false;
                break;
            
            default:
                break;
        }
    }
    
    public static void start(Activity source, boolean allowFree)
    {
        Intent intent = new Intent(source, Interval.class);
        intent.putExtra("allowFree", allowFree);
        source.startActivity(intent);
    }
    
    private void populateList()
    {
        adapter = new ArrayAdapter<String>(this, R.layout.interval_item,
                TaxiApplication.orderState.getIntervalLabels());
        
        listView.setAdapter(adapter);
    }
    
    @Override
    public boolean matches(BaseNode node)
    {
        super.matches(node);
        // For type 11 the region list reopens for these statuses or for node code 39. This method
        // always returns true.
        if (node.type == 11)
        {
            City order =
                    TaxiApplication.orderState.getCurrentOrder();
            if (order == null)
            {
                return true;
            }
            int status = order.status;
            if (status == 12 || status == 13
                    || status == 18 || status == 16
                    || status == 17 || status == 22
                    || status == 20 || status == 23
                    || node.code == 39)
            {
                Regions.start(this);
            }
            // Runs whether or not Regions was started, so the order state is reset for the same
            // statuses before returning.
            handleOrderStatus(order);
            return true;
        }
        return true;
    }
    
    @Override
    public void visit(BaseNode node)
    {
        super.visit(node);
        
        City order = TaxiApplication.orderState.getCurrentOrder();
        
        // With no current order, nodes of every type are ignored here, including the type 1 list
        // reload.
        if (order == null)
        {
            return;
        }
        
        switch (node.type)
        {
            case 1:
                populateList();
                break;
            case 11:
                handleOrderStatus(order);
                TaxiApplication.orderManager.setBusy(true);
                notifyExecuteOrder(order);
                // The current order becomes the first order only when none is stored or the stored
                // one has the same id. For example, a stored first order with id 5 and a current
                // order with id 7 leaves the first order unchanged.
                if (TaxiApplication.orderState.getFirstOrder() == null
                        || TaxiApplication.orderState.getFirstOrder().id == order.id)
                {
                    TaxiApplication.orderState.setFirstOrder(order);
                }
                // The taken order is removed from the order list only when that list exists.
                if (TaxiApplication.orderState.orderList != null)
                {
                    TaxiApplication.orderState.removeOrderFromList(order.id,
                            TaxiApplication.orderState.orderList);
                }
                
                Intent intent = new Intent(this,
                        TaxiApplication.getCurrentOrderClass());
                startActivity(intent);
                break;
            
            default:
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Before login completes, the screen closes at once, before any layout is set.
        if (!TaxiApplication.orderState.loginCompleted)
        {
            onBackPressed();
            return;
        }
        setContentView(R.layout.list);
        
        listView = (ListView) findViewById(R.id.list_view);
        
        Intent intent = getIntent();
        if (intent != null)
        {
            allowFree = intent.getBooleanExtra("allowFree", false);
        }
        
        populateList();
        listView.setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        if (TaxiApplication.orderState.getCurrentOrder() == null)
        {
            onBackPressed();
            return;
        }
        // In mode index 0 the shift state is changed to 1 before the bid is sent.
        if (TaxiApplication.modeIndex == 0)
        {
            TaxiApplication.orderManager.changeShiftState(1);
        }
        
        // The tapped position indexes intervalMinutes in step with the labels from
        // getIntervalLabels, so both arrays must keep the same length and order.
        int interval = TaxiApplication.orderState.intervalMinutes[position];
        if (TaxiApplication.orderState.getCurrentOrder() == null)
        {
            AppLog.error(this, "Не задан Program.Data.TmpOrder");
            return;
        }
        TaxiApplication.orderManager.sendBid(
                TaxiApplication.orderState.getCurrentOrder(),
                interval, allowFree);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Closes the screen if the current order was cleared while it was hidden.
        City order = TaxiApplication.orderState.getCurrentOrder();
        if (order == null)
        {
            onBackPressed();
        }
    }
}
