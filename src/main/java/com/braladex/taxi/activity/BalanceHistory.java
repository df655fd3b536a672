/*
 * Lists balance history entries through a HistoryAdapter. onResume asks orderManager to load the
 * history and rebinds the list. When node type 48 arrives, visit refreshes again and shows an
 * empty-list message if orderState.orderExtras is null or empty. Tapping an entry sends it to
 * BalanceHistoryDetail as a serialized SavedAddress.
 */
package com.braladex.taxi.activity;

import app.core.SavedAddress;
import app.core.TaxiApplication;
import app.messages.BaseNode;
import app.net.HistoryAdapter;
import com.braladex.taxi.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class BalanceHistory extends TaxiBaseActivity implements AdapterView.OnItemClickListener {
    private ListView  historyList;
    private HistoryAdapter historyAdapter;


    /**
     * The first call creates the adapter and registers the click listener, so the listener is set
     * only once. Later calls just ask the adapter to refresh.
     */
    private void refreshHistoryList() {
        if (historyAdapter == null) {
            historyAdapter = new HistoryAdapter(this);
            historyList.setAdapter(historyAdapter);
            historyList.setOnItemClickListener(this);
            historyList.invalidateViews();
        } else
            historyAdapter.refresh();
    }

    /**
     * On the first call inflates a message view, adds it to the list's parent and registers it as
     * the list's empty view; later calls reuse that view.
     */
    public void showEmptyMessage(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View v = historyList.getEmptyView();
        if (v == null) {
            v = inflater.inflate(R.layout.empty_list_view, null);
            ((ViewGroup)historyList.getParent()).addView(v);
            historyList.setEmptyView(v);
        }

        TextView messageLabel = (TextView)v.findViewById(R.id.empty_message);
        messageLabel.setText(message);
    }


    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        if (node.type == 48) {
            refreshHistoryList();

            if (TaxiApplication.orderState.orderExtras == null || TaxiApplication.orderState.orderExtras.size() == 0)
                showEmptyMessage("Нет изменений за последние 3 дня");
        }
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        historyList = (ListView)findViewById(R.id.list);

        goBack();
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Only SavedAddress items open the detail screen; any other item is ignored.
        final Object at = parent.getItemAtPosition(position);
        if (at instanceof SavedAddress) {
            Intent intent = new Intent(this, BalanceHistoryDetail.class);
            intent.putExtra("BalanceHistoryItem", (SavedAddress)at);
            startActivity(intent);
		}

    }
	
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The load is requested before the refresh, so the refresh shows what the adapter holds
        // now; node 48 triggers another refresh later.
        TaxiApplication.orderManager.loadHistory();
        refreshHistoryList();
    }
}
