/*
 * Shows the streets known for the active tariff in a searchable, alphabetically sorted list and
 * returns the chosen street's code to the caller. onCreate loads the streets from AddressDatabase,
 * sorts them by label and builds the adapter. The search box narrows that adapter through its
 * built-in filter. onItemClick maps the clicked label back to its street and finishes with
 * RESULT_OK and a "streetId" extra. The database is opened in onCreate and closed in onDestroy.
 */
package com.braladex.taxi.activity;

import app.core.AddressDatabase;
import app.core.NamedItem;
import app.core.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.braladex.taxi.R;

public class SelectStreet extends TaxiBaseActivity implements AdapterView.OnItemClickListener {
    // used for search filter
    ArrayAdapter<String> streetAdapter = null;
    /**
     * Opened in onCreate and closed in onDestroy; it is only used for the initial load.
     */
    AddressDatabase streetStore;
    // list of streets
    ArrayList<NamedItem> streets;

    private void setupList() {
        // place results to array and adapter
        ArrayList<String> streetAddresses = new ArrayList<String>();
        for (NamedItem street : streets) {
            streetAddresses.add(street.label);
        }
        // The adapter gets its own list of label strings. Its filter changes which of them are
        // displayed, so list positions refer to the filtered view, not to the streets list.
        streetAdapter = new ArrayAdapter<String>(this, R.layout.listItem, streetAddresses);

        // show searchable list of streets
        ListView list = (ListView) findViewById(R.id.streetList);
        list.setAdapter(streetAdapter);
        list.setTextFilterEnabled(true);
        list.setOnItemClickListener(this);

        // activate name filter based on entered string
        EditText searchBox = (EditText) findViewById(R.id.streetSearch);
        searchBox.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter's default filter runs asynchronously and keeps labels whose
                // lowercase text starts with the query, or in which some space-separated word
                // does.
                streetAdapter.getFilter().filter(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectStreet);

        streetStore = new AddressDatabase(this);
        streets = new ArrayList<NamedItem>();
        // The SparseArray is walked by index, which gives key order; the sort below replaces that
        // with label order.
        SparseArray<NamedItem> streetNames = streetStore.loadStreets(TaxiApplication.orderState.activeTariff.id);
        for (int i = 0; i < streetNames.size(); i++) {
            streets.add(streetNames.valueAt(i));
        }
        Collections.sort(streets, new Comparator<NamedItem>() {
            @Override
            public int compare(NamedItem lhs, NamedItem rhs) {
                // String.compareTo is case-sensitive and compares character codes, so "Zeta" sorts
                // before "alpha".
                return lhs.label.compareTo(rhs.label);
            }
        });
        setupList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (streetStore != null) streetStore.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the label from the adapter rather than indexing streets, because filtering shifts
        // positions.
        String label = (String)parent.getItemAtPosition(position);
        for (NamedItem street : streets) {
            // Compares by reference. It matches because the adapter's strings are the same label
            // objects that setupList copied from the streets.
            if (street.label == label) {
                Intent data = new Intent();
                data.putExtra("streetId", street.code);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
