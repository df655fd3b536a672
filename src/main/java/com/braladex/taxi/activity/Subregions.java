/*
 * Lists the stops of the group held in TaxiApplication.orderState.selectedGroup and moves the
 * driver's stand to the chosen one. A click first starts the shift if the driver status is 0,
 * either by opening PlannedWorkEndActivity or by calling changeShiftState(1). It then requests the
 * subregion and remembers its id in pendingRegionId. When a type 6 node arrives, standId is set to
 * that id, orders are reset, the regions screen is started and this one finishes. The screen
 * closes on resume when no group is selected.
 */
package com.braladex.taxi.activity;

import app.core.RouteStop;
import app.core.TaxiApplication;

import app.net.ItemListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.messages.BaseNode;
import com.braladex.taxi.R;

/**
 * Shows the subregions of the selected group and switches the driver's stand to the chosen one.
 */
public class Subregions extends TaxiBaseActivity implements AdapterView.OnItemClickListener {

    private ListView regionsList;
    /**
     * A value of 0 means nothing is pending; a type 6 node then leaves standId unchanged.
     */
    private int pendingRegionId = 0;

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        if (node.type == 6) {
            if (pendingRegionId != 0) {
                TaxiApplication.orderState.standId = pendingRegionId;
            }
            TaxiApplication.showMessage("Стоянка изменена");
            TaxiApplication.orderState.resetToAllOrders();
            TaxiApplication.orderManager.setBusy(true);
            Regions.start(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subregions);
        regionsList = (ListView) findViewById(R.id.list);

        // Without a selected group no adapter is set, and onResume then closes the screen.
        if (TaxiApplication.orderState.selectedGroup == null) return;
        ItemListAdapter adapter = new ItemListAdapter(this, TaxiApplication.orderState.selectedGroup.stops);

        regionsList.setAdapter(adapter);
        regionsList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        RouteStop stop = (RouteStop) regionsList.getItemAtPosition(position);

        // The else belongs to the inner if, so both shift-start branches run only when the driver
        // status is 0.
        if (TaxiApplication.orderState.driverStatus == 0)
            if (TaxiApplication.orderState.askPlannedWorkEnd) {
                TaxiApplication.orderState.pollCount = 0;
                Intent intent = new Intent(this, PlannedWorkEndActivity.class);
                // NO_HISTORY keeps that screen out of the back stack once it is left.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            } else {
                TaxiApplication.orderManager.changeShiftState(1);
            }

        pendingRegionId = stop.id;
        TaxiApplication.orderManager.selectSubregion(pendingRegionId);
        // standId still holds the old stand at this point, because it is updated only when the
        // type 6 node arrives.
        if (TaxiApplication.orderState.standId != pendingRegionId && TaxiApplication.orderState.orderFilter == TaxiApplication.orderState.getDefaultFilter()) {
            TaxiApplication.orderState.needsRefresh = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (TaxiApplication.orderState.selectedGroup == null)
            onBackPressed();
    }

}
