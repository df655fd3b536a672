/*
 * Lets the driver pick areas from a SelectListAdapter list, or all of them with a checkbox, and
 * sends the choice through orderManager.sendTimes when leaving. The starting selection comes from
 * a type 42 IntArrayResponse or from saved instance state. setupAreas builds the adapter only once
 * both that selection and orderState.serviceGroups exist, and it runs again on type 5 nodes. An
 * empty array means all areas, both coming in (the checkbox starts checked) and going out.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;

import app.messages.BaseNode;
import app.messages.IntArrayResponse;

import com.braladex.taxi.R;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

public class SelectAreas extends TaxiBaseActivity {
    private ListView areasList;
    private CheckBox allAreasCheckBox;
    private SelectListAdapter areasAdapter;

    /**
     * Null until a selection arrives. A type 42 node fills it only while it is still null, so a
     * restored selection is not replaced.
     */
    private int[] selectedAreas;

    private void setupAreas()
    {
        // Until both the selection and the service groups are present, nothing is built, so
        // areasAdapter stays null.
        if (selectedAreas == null || TaxiApplication.orderState.serviceGroups == null)
            return;

        areasAdapter = new SelectListAdapter(this, selectedAreas);
        areasList.setAdapter(areasAdapter);

        // An empty selection checks "all areas" and hides the list; otherwise the list shows with
        // the given ids selected.
        allAreasCheckBox.setChecked(selectedAreas.length == 0);
        areasList.setVisibility(allAreasCheckBox.isChecked() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);

        switch (node.type)
        {
            case 42:
            {
                if (selectedAreas == null)
                    selectedAreas = ((IntArrayResponse) node).values;

                setupAreas();
            }
            break;
            case 5:
                setupAreas();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // A checked box sends an empty array, meaning all areas. With the box clear, at least one
        // area is required; otherwise a toast appears and the screen stays open. If the adapter
        // was never built, nothing is sent and the screen just closes.
        if (allAreasCheckBox.isChecked())
        {
            TaxiApplication.orderManager.sendTimes(new int[0]);
        }
        else {

            if (areasAdapter != null) {
                int[] selectedIDs = areasAdapter.getSelectedIds();

                if (selectedIDs.length == 0) {
                    TaxiApplication.showToast("Должен быть выбран хотя бы один район");
                    return;
                }

                TaxiApplication.orderManager.sendTimes(selectedIDs);
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load view
        setContentView(R.layout.activity_select_areas);

        areasList = (ListView)findViewById(R.id.areasList);
        allAreasCheckBox = (CheckBox)findViewById(R.id.checkBox);
        // Only toggles the list's visibility. The ticks held by the adapter survive, so clearing
        // the box again restores them.
        allAreasCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                areasList.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });


    }

    /**
     * Reads the array saved under "areas"; it is null when nothing was saved, and setupAreas then
     * does nothing. Any exception is printed and ignored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try{
            selectedAreas= savedInstanceState.getIntArray("areas");
            setupAreas();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Asks for the route only after orderState reports that login has completed.
        if (TaxiApplication.orderState.loginCompleted)
            TaxiApplication.orderManager.requestRoute();
    }

    /**
     * A checked box is saved as an empty array, meaning all areas: on restore, setupAreas derives
     * the checkbox again from whether the saved array is empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the adapter exists only once the area list has arrived
        if (areasAdapter != null)
            outState.putIntArray("areas", allAreasCheckBox.isChecked() ? new int[0] : areasAdapter.getSelectedIds());
    }
}
