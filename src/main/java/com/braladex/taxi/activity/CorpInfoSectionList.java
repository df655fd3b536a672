/*
 * Lists the section names from orderState.corpInfoSections; tapping one asks orderManager for that
 * section, and the type 86 reply is shown full screen, passing the reply's second item and then
 * its first to showTextWithCaption. A type 2 message rebuilds the list, and the screen closes on
 * resume when there is nothing to show.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.messages.BaseNode;
import app.messages.CarrierListResponse;

import com.braladex.taxi.R;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class CorpInfoSectionList extends TaxiBaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;

    ArrayList<String> items;

    /**
     * With no sections the previous items and adapter stay as they are; otherwise the array is
     * copied into items so onItemClick can index the same list the adapter shows.
     */
    private void loadItems() {
        if (TaxiApplication.orderState.corpInfoSections == null) return;
        items = new ArrayList<String>();
        Collections.addAll(items, TaxiApplication.orderState.corpInfoSections);
        ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this,  R.layout.listItem, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.invalidate();
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        switch (node.type) {
            case 86:
                CarrierListResponse response = (CarrierListResponse) node;
                FullScreenMessage.showTextWithCaption(this, response.items.get(1), response.items.get(0));
                break;

            case 2:
                loadItems();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listScreen);
        listView = (ListView) findViewById(R.id.listView);
        loadItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the list are ignored.
        if (position < 0 || position >= items.size()) return;
        TaxiApplication.orderManager.requestCorpInfoSection(items.get(position));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already run loadItems, so a screen opened without any sections closes right
        // away.
        if (items == null || items.size() == 0) onBackPressed();
    }
}
